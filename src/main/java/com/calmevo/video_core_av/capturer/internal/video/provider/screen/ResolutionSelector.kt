/*
 * Picks a capture resolution close to the maxWidth × maxHeight budget that keeps the source aspect
 * ratio and uses heights that are multiples of 16. selectResolution walks candidate widths in
 * steps of 16, first upward and then downward, from maxWidth rounded down to 16. For each width it
 * derives the exact height from the aspect ratio and scores both the 16-aligned height above it
 * (padding) and the one below it (cropping). A score adds the deviation of the candidate's
 * square-root area from the budget's to a padding or cropping penalty, weighted by ScoreWeight.
 * The lowest score across both walks wins, and each walk stops once a bound derived from the best
 * score rules out further gains.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.screen

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

class ResolutionSelector(
    private val maxWidth: Int = 720,
    private val maxHeight: Int = 1280,
    private val weight: ScoreWeight = ScoreWeight(
        positiveScaleFactor = 1f,
        negativeScaleFactor = 3f,
        blackPixelFactor = 10f,
        cutPixelFactor = 30f
    )
) {

    data class Resolution(val width: Int, val height: Int) {
        private var aspectRatio = width.toFloat() / height
    }

    data class ScoreWeight(
        val positiveScaleFactor: Float,
        val negativeScaleFactor: Float,
        val blackPixelFactor: Float,
        val cutPixelFactor: Float
    )

    /**
     * Square root of the budget area, the reference every candidate is measured against; 720 ×
     * 1280 gives 960.
     */
    private val sqrtArea = sqrt(maxWidth * maxHeight.toFloat())

    private fun cutPenalty(targetHeight: Float, minHeight: Int): Float {
        /**
         * Percent by which the exact height overshoots the 16-aligned lower height, i.e. rows that
         * would be cropped; weighted by 30 per percent by default.
         */
        val percentCut = ((targetHeight - minHeight) / minHeight) * 100
        return percentCut * weight.cutPixelFactor
    }

    private fun blackPenalty(targetHeight: Float, maxHeight: Int): Float {
        // Percent of the 16-aligned upper height that the exact height leaves unfilled, i.e.
        // padded rows.
        val percentBlack = ((maxHeight - targetHeight) / maxHeight) * 100
        return percentBlack * weight.blackPixelFactor
    }

    /**
     * Percent distance of a candidate's square-root area from sqrtArea; being smaller costs
     * negativeScaleFactor (3 by default) per percent, being larger only positiveScaleFactor (1),
     * so sizes at or above the budget are favoured.
     */
    private fun areaDeviationScore(targetArea: Float): Float {
        val percentDelta: Float
        val scaleFactor: Float
        if (targetArea > sqrtArea) {
            percentDelta = ((targetArea - sqrtArea) / sqrtArea) * 100
            scaleFactor = weight.positiveScaleFactor
        } else {
            percentDelta = ((sqrtArea - targetArea) / sqrtArea) * 100
            scaleFactor = weight.negativeScaleFactor
        }
        return percentDelta * scaleFactor
    }

    /**
     * Area deviation is measured with the 16-aligned height, not the exact one, and the penalty
     * with both.
     */
    private fun scoreBelowOriginalHeight(width: Float, targetHeight: Float, height: Int) =
        areaDeviationScore(sqrt(width * height)) +
                blackPenalty(targetHeight, height)

    private fun scoreAboveOriginalHeight(width: Float, targetHeight: Float, height: Int) =
        areaDeviationScore(sqrt(width * height)) +
                cutPenalty(targetHeight, height)

    private fun floorToMultiple(value: Float, multiple: Int) = floor(value / multiple).toInt() * multiple

    private fun ceilToMultiple(value: Float, multiple: Int) = ceil(value / multiple).toInt() * multiple

    private fun withinLowerArea(maxWidth: Int, minHeight: Int, bestScore: Float): Boolean {
        // Inverts the smaller-side branch of areaDeviationScore into a square-root area bound; the
        // downward walk stops once the next candidate falls below it.
        val sqrtMinArea = (1 - bestScore / weight.negativeScaleFactor) * sqrtArea
        val sqrtTargetArea = sqrt(maxWidth * minHeight.toFloat())
        return sqrtMinArea <= sqrtTargetArea
    }

    private fun withinUpperArea(minWidth: Int, maxHeight: Int, bestScore: Float): Boolean {
        // Same inversion for the larger side; the upward walk stops once the next candidate's
        // square-root area exceeds this bound.
        val sqrtMaxArea = (bestScore / weight.positiveScaleFactor + 1) * sqrtArea
        val sqrtTargetArea = sqrt(minWidth * maxHeight.toFloat())
        return sqrtMaxArea >= sqrtTargetArea
    }

    fun selectResolution(width: Int, height: Int): Resolution {
        val initialResolution = Resolution(width, height)
        val originalAspectRatio = width / height.toFloat()

        val step = 16
        // Maxwidth rounded down to a multiple of 16, e.g. 720 stays 720 and 730 becomes 720.
        val startingTarget = maxWidth / step * step

        var resolution = initialResolution
        // Starts at MAX_VALUE so the first scored candidate is always taken.
        var score = Float.MAX_VALUE

        run upperLoop@{
            var candidateWidth = startingTarget

            while (true) {
                val candidateHeight = candidateWidth / originalAspectRatio

                val nextHigherHeight = ceilToMultiple(candidateHeight, step)
                val nextLowerHeight = floorToMultiple(candidateHeight, step)

                val higherScore =
                    scoreBelowOriginalHeight(candidateWidth.toFloat(), candidateHeight, nextHigherHeight)
                val lowerScore =
                    scoreAboveOriginalHeight(candidateWidth.toFloat(), candidateHeight, nextLowerHeight)

                if (higherScore < score) {
                    resolution = Resolution(candidateWidth, nextHigherHeight)
                    score = higherScore
                }
                if (lowerScore < score) {
                    resolution = Resolution(candidateWidth, nextLowerHeight)
                    score = lowerScore
                }

                candidateWidth += step
                // Stops when the next width would exceed the source width, when the current exact
                // height already exceeds the source height, or when the next width with the
                // current lower height lies beyond the area bound.
                if (candidateWidth > width ||
                    candidateHeight > height ||
                    !withinUpperArea(candidateWidth, nextLowerHeight, score)
                ) return@upperLoop
            }
        }

        run lowerLoop@{
            // Restarts at the starting width, so that width is scored again; its scores cannot
            // beat themselves, so this only re-enters the walk downward.
            var candidateWidth = startingTarget

            while (true) {
                val candidateHeight = candidateWidth / originalAspectRatio

                val nextHigherHeight = ceilToMultiple(candidateHeight, step)
                val nextLowerHeight = floorToMultiple(candidateHeight, step)

                val higherScore =
                    scoreBelowOriginalHeight(candidateWidth.toFloat(), candidateHeight, nextHigherHeight)
                val lowerScore =
                    scoreAboveOriginalHeight(candidateWidth.toFloat(), candidateHeight, nextLowerHeight)

                if (higherScore < score) {
                    resolution = Resolution(candidateWidth, nextHigherHeight)
                    score = higherScore
                }
                if (lowerScore < score) {
                    resolution = Resolution(candidateWidth, nextLowerHeight)
                    score = lowerScore
                }

                candidateWidth -= step
                // Stops below 16 px, or once the next width with the current upper height falls
                // under the bound. For a 1080 × 1920 source, 720 × 1280 scores 0, and both walks
                // stop after one step because 736 × 1280 and 704 × 1280 have square-root areas
                // near 970.6 and 949.3, outside 960.
                if (candidateWidth < step ||
                    !withinLowerArea(candidateWidth, nextHigherHeight, score)
                ) return@lowerLoop
            }
        }

        return resolution
    }
}

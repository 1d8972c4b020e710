package com.calmevo.video.conference.view_utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Matrix
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.OverScroller
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A class utility that allow view scale and move in reaction to touch input
 *
 * @property view the TextureView to be transformed
 */
@Suppress("PrivatePropertyName")
class ZoomWithGestureTransformer(private val view: TextureView) : View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * The Scale Configuration for the view
     *
     * @property FIT fit the view in visible viewport guaranteeing that the whole view is visible
     * @property FILL fill the view in visible viewport guaranteeing that viewport is fully occupied
     */
    enum class ScaleConfiguration { FIT, FILL }

    /**
     * Listener that manages gesture detections
     */
    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Forward the click to the view hierarchy to allow regular click listeners to be triggered,
            // unless more than one finger is used

            if (e.pointerCount > 1)
                return true

            // The search starts at the view itself, then walks up to the first clickable ancestor.
            // If none is clickable, it returns false.
            var receiver: View? = view

            // Walk up the hierarchy to find a clickable receiver
            while (receiver != null) {
                if (receiver.isClickable)
                    break

                receiver = receiver.parent as? View
            }

            return receiver?.performClick() ?: false
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            var targetScaleFactor: Float = getFillScaleFactor()

            // The 1.005 tolerance counts a scale slightly under fill as already filled. For
            // example, current 1.0 and fill 1.333 give 1.005 < 1.333, so the view goes to FILL.
            if (currentScaleConfiguration == ScaleConfiguration.FIT && getCurrentScaleFactor() * ZOOM_ROUNDING_OFFSET < targetScaleFactor) {
                hasZoomed = true
                wasScaledBeyondFill = false
                currentScaleConfiguration = ScaleConfiguration.FILL
                keepFilled = true
            } else if (currentScaleConfiguration == ScaleConfiguration.FIT && getCurrentScaleFactor() * ZOOM_ROUNDING_OFFSET >= targetScaleFactor) {
                targetScaleFactor = ZOOM_MIN_LEVEL // force fit level
                hasZoomed = false
                wasScaledBeyondFill = false
                keepFilled = false
                currentScaleConfiguration = ScaleConfiguration.FIT
            } else if (targetScaleFactor != 1.0f && getCurrentScaleFactor() > targetScaleFactor || getCurrentScaleFactor() * ZOOM_ROUNDING_OFFSET < targetScaleFactor) {
                hasZoomed = true
                wasScaledBeyondFill = false
                keepFilled = true
                currentScaleConfiguration = ScaleConfiguration.FILL
            } else {
                hasZoomed = true
                keepFilled = false
                wasScaledBeyondFill = true
                // Past fill, each double tap multiplies the scale by 1.7, for example 1.333 to
                // 2.266. scale() later clamps the result to maxScaleFactor.
                targetScaleFactor = getCurrentScaleFactor() * DOUBLE_TAP_ZOOM_FACTOR
            }

            val doubleTapZoom = DoubleTapZoom(targetScaleFactor, e.x, e.y)
            view.postOnAnimation(doubleTapZoom)

            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Any running fling is stopped first. During a pinch no new fling starts.
            fling?.cancelFling()
            if (isScaling) {
                return super.onFling(e1, e2, velocityX, velocityY)
            }

            fling = Fling(velocityX.toInt(), velocityY.toInt())
            view.postOnAnimation(fling)
            return super.onFling(e1, e2, velocityX, velocityY)
        }

    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Setting isScaling makes onFling skip flings that belong to a pinch.
            isScaling = true
            scale(detector.scaleFactor, detector.focusX, detector.focusY)

            wasScaledBeyondFill = getCurrentScaleFactor() > getFillScaleFactor()
            // A manual pinch releases the fill pin.
            keepFilled = false
            updateViewMatrix()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            super.onScaleEnd(detector)
            // Only an exact 1.0 returns the view to FIT.
            if (getCurrentScaleFactor() == ZOOM_MIN_LEVEL) {
                hasZoomed = false
                currentScaleConfiguration = ScaleConfiguration.FIT
            } else {
                hasZoomed = true
            }

            isScaling = false
            view.requestLayout()
            updateViewMatrix()
        }
    }

    /**
     * Animated [Runnable] that manages the double tap zoom
     */
    private inner class DoubleTapZoom constructor(
        private val targetScaleFactor: Float,
        private val focusX: Float,
        private val focusY: Float
    ) : Runnable {

        private val startTime: Long = System.currentTimeMillis()

        private val startScaleFactor: Float = getCurrentScaleFactor()

        private val interpolator = AccelerateDecelerateInterpolator()

        private fun calculateDeltaScale(t: Float): Float {
            val scaleFactor = startScaleFactor + t * (targetScaleFactor - startScaleFactor)
            // The result is relative because scale() multiplies the current matrix. For example,
            // start 1.0, target 2.0 and t = 0.5 give absolute 1.5; if the current scale is 1.2,
            // the delta is 1.25.
            return scaleFactor / getCurrentScaleFactor()
        }

        private fun interpolate(): Float {
            val elapsed = System.currentTimeMillis() - startTime
            // ZOOM_MIN_LEVEL serves as the 1.0 cap on t, so the zoom lasts 500 ms. After 250 ms, t
            // is 0.5 before easing.
            val t = min(ZOOM_MIN_LEVEL, elapsed / DOUBLE_TAP_ZOOM_SPEED)
            return interpolator.getInterpolation(t)
        }

        override fun run() {
            val t = interpolate()
            val deltaScale = calculateDeltaScale(t)
            scale(deltaScale, focusX, focusY)

            updateViewMatrix()

            // We haven't hit our target scale yet, so request another frame.
            if (t < 1.0f) view.postOnAnimation(this)
        }
    }

    /**
     * Flinging [Runnable] that manages the fling gesture on the view
     */
    private inner class Fling constructor(velocityX: Int, velocityY: Int) : Runnable {
        private val scroller = OverScroller(view.context)
        private var lastX: Int
        private var lastY: Int

        init {
            matrix.getValues(matrixValues)
            val startX = matrixValues[Matrix.MTRANS_X].toInt()
            val startY = matrixValues[Matrix.MTRANS_Y].toInt()
            val minX: Int
            val maxX: Int
            val minY: Int
            val maxY: Int
            // An axis scrolls only when the content is larger than the view. For example, content
            // 1500 and view 1000 give minX -500 and maxX 0. Otherwise min = max = start, which
            // pins that axis.
            if (getViewWidth() > view.width) {
                minX = view.width - getViewWidth().toInt()
                maxX = 0
            } else {
                maxX = startX
                minX = maxX
            }

            if (getViewHeight() > view.height) {
                minY = view.height - getViewHeight().toInt()
                maxY = 0
            } else {
                maxY = startY
                minY = maxY
            }

            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY)
            lastX = startX
            lastY = startY
        }

        fun cancelFling() {
            scroller.forceFinished(true)
        }

        override fun run() {
            if (scroller.isFinished) {
                return
            }

            if (scroller.computeScrollOffset()) {
                val newX = scroller.currX
                val newY = scroller.currY
                // The scroller reports absolute positions, but centerInLimitOut takes relative
                // moves, so the deltas are taken here.
                val transX = (newX - lastX).toFloat()
                val transY = (newY - lastY).toFloat()
                lastX = newX
                lastY = newY
                centerInLimitOut(transX, transY)
                updateViewMatrix()
                // The next frame is posted only while the scroller is still moving.
                view.postOnAnimation(this)
            }
        }
    }

    /**
     * Companion object of the class containing all the constants
     */
    private companion object {
        const val DEFAULT_MATRIX_SIZE = 9
        const val DOUBLE_TAP_ZOOM_SPEED = 500.0f
        const val DOUBLE_TAP_ZOOM_FACTOR = 1.7f
        const val ZOOM_MIN_LEVEL = 1.0f
        const val ASPECT_RATIO_CHANGE_OFFSET = 0.1f

        // Offset used to fix, when possible, issues related to floating point numbers conversion. Example:
        // A scale of 1.3333333 could be represented as 1.33 instead of 1.34, in this case the scale factor required to fill would be larger because
        // the actual value representing the scale would be smaller
        const val ZOOM_ROUNDING_OFFSET = 1.005f

        // Scale limit, it represents the max scale factor that can be applied relative to the rendered frame
        const val ZOOM_MAX_LEVEL = 5.0f

        /**
         * Fill is allowed only while less than 39% of the frame would be cut off.
         */
        const val DEFAULT_ACCEPTABLE_CUT_PERCENTAGE = 0.39f
    }

    /**
     * The parent view
     */
    private var parent: ViewGroup = view.parent as ViewGroup

    /**
     * The maximum scale factor that can be applied
     */
    private val maxScaleFactor
        get() = (parent.width.takeIf { it > 0 } ?: 1) * ZOOM_MAX_LEVEL / (view.width.takeIf { it > 0 } ?: 1)

    /**
     * The minimum scale factor that can be applied
     */
    private val minScaleFactor: Float = ZOOM_MIN_LEVEL

    /**
     * The scale factor relative to the raw frames. It is the factor that fits the frames in the parent viewport
     */
    private val rawScaleFactor: Float
        get() = if (hasBlackStripesTopBottom()) parent.width / frameWidth.toFloat() else parent.height / frameHeight.toFloat()

    /**
     * The view bitmap matrix
     */
    private val matrix = Matrix()

    /**
     * The [MutableStateFlow] containing the matrix state
     */
    private var mutableMatrix = MutableStateFlow(Matrix())

    /**
     * The width of the frames drawn in the view
     */
    private var frameWidth: Int = 0

    /**
     * The height of the frames drawn in the view
     */
    private var frameHeight: Int = 0

    /**
     * The current parent view height
     */
    private var parentHeight: Int = parent.height

    /**
     * The current parent view width
     */
    private var parentWidth: Int = parent.width

    /**
     * The matrix array used to update the view matrix values
     */
    private val matrixValues: FloatArray = FloatArray(DEFAULT_MATRIX_SIZE)

    /**
     * The Scale Gesture Detector
     */
    private val scaleDetector = ScaleGestureDetector(view.context, ScaleListener())

    /**
     * The Gesture Detector
     */
    private val clickDetector = GestureDetector(view.context, GestureListener())

    /**
     * The last touch coordinates registered
     */
    private val lastTouchPoint = PointF()

    /**
     * Whether the view is being scaled
     */
    private var isScaling: Boolean = false

    /**
     * The current scale configuration of the view
     */
    private var currentScaleConfiguration: ScaleConfiguration = ScaleConfiguration.FIT

    /**
     * The animator of the fill configuration, used to animate the view to the fill configuration
     */
    private var fillAnimator: ValueAnimator? = null

    /**
     * Whether the view is being resetting with animation
     */
    private var isResettingWithAnimation: Boolean = false

    /**
     * Whether the view has been zoomed
     */
    private var hasZoomed: Boolean = false

    /**
     * Whether the view is in fill scale factor
     */
    private var keepFilled: Boolean = false

    /**
     * Whether zoom with gesture is enabled
     */
    var isZoomEnabled: Boolean = false

    /**
     * The fling used to support fling gesture of the view
     */
    private var fling: Fling? = null

    /**
     * The current orientation of the view
     */
    private var currentOrientation: Int = view.resources.configuration.orientation

    /**
     * Whether the view was scaled beyond the fill scale factor
     */
    private var wasScaledBeyondFill: Boolean = false

    private var isRestoringState: Boolean = false

    private var rootViewWidth: Int = 0

    private var rootViewHeight: Int = 0

    private var forceLayout: Boolean = false

    private var autoFill : Boolean = false

    private var acceptableCutPercentage: Float = DEFAULT_ACCEPTABLE_CUT_PERCENTAGE

    init {
        // Removing first keeps this listener from being registered twice.
        view.removeOnLayoutChangeListener(this)
        view.addOnLayoutChangeListener(this)
    }

    /**
     * Bind the container to the video frames, updating its scale when the viewport changes or the frames size changes
     *
     * @param frameWidth the width of the frames
     * @param frameHeight the height of the frames
     */
    fun bind(frameWidth: Int, frameHeight: Int) = internalBind(frameWidth, frameHeight, false)

    /**
     * Sets the view to fill measurements. If [acceptableCutPercentage] is greater than 0, the view will be set to fill the parent viewport only when the cuts in the frame are less than the acceptableCutPercentage.
     * Otherwise the view will be set to fill the parent viewport with an animation, [onComplete] will be called when the animation ends or right away if the view is already filled.
     *
     * @param acceptableCutPercentage The maximum percentage of frame cut that the view is allowed to have
     * @param animationDuration The duration of the fill animation
     * @param onComplete The function to be called when the fill animation ends
     */
    fun fill(acceptableCutPercentage: Float = DEFAULT_ACCEPTABLE_CUT_PERCENTAGE, animationDuration: Long = 0L, onComplete: (() -> Unit)? = null) {
        // A positive cut limit switches to auto-fill and rebinds. This path returns without
        // animating and without calling onComplete.
        if (acceptableCutPercentage > 0.0f) {
            this.acceptableCutPercentage = acceptableCutPercentage
            autoFill = true
            internalBind(frameWidth, frameHeight, true)
            return
        }

        // The view is already filled, so the callback runs at once.
        if (keepFilled) {
            onComplete?.invoke()
            return
        }

        autoFill = false
        // While this flag is set, onLayoutChange ignores layouts so they cannot fight the
        // animation.
        isResettingWithAnimation = true
        fillAnimator?.removeAllListeners()
        fillAnimator?.cancel()
        fillAnimator = ValueAnimator.ofFloat(getCurrentScaleFactor(), getFillScaleFactor()).apply {
            addUpdateListener { animation ->
                val scale = animation.animatedValue as Float
                // setScale replaces the whole matrix, dropping any pan; centerInLimitOut then
                // re-clamps the position.
                matrix.setScale(scale, scale, parent.width / 2.0f, parent.height / 2.0f)
                centerInLimitOut()
                updateViewMatrix()
                hasZoomed = scale != ZOOM_MIN_LEVEL
            }

            interpolator = LinearInterpolator()
            duration = animationDuration
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) { }
                override fun onAnimationEnd(animation: Animator) {
                    isResettingWithAnimation = false
                    onComplete?.invoke()
                }
                override fun onAnimationCancel(animation: Animator) { }
                override fun onAnimationRepeat(animation: Animator) { }
            })
        }.also { it.start() }
    }

    /**
     * Sets the view to reset (fit) measurements.
     */
    fun fit() {
        fillAnimator?.cancel()
        keepFilled = false
        internalResetZoom(ScaleConfiguration.FIT)
    }

    /**
     * A flow containing the Matrix of the view
     */
    val matrixFlow: StateFlow<Matrix> get() = mutableMatrix

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // A rotation counts only when both root dimensions changed. The root size is stored before
        // any early return, so the baseline always follows the latest layout.
        val isRotationEvent = rootViewWidth != view.rootView.width && rootViewHeight != view.rootView.height
        rootViewWidth = view.rootView.width
        rootViewHeight = view.rootView.height

        if (v == null || !(v.isShown && parent.isShown) || isResettingWithAnimation) return
        if (frameWidth == 0 && frameHeight == 0) return

        val rootViewWidth = view.rootView?.width ?: return
        val rootViewHeight = view.rootView?.height ?: return
        // Layouts where the parent is larger than the root view are skipped.
        if (parent.width > rootViewWidth || parent.height > rootViewHeight) return

        val dx = left.minus(oldLeft)
        val dy = bottom.minus(oldBottom)

        if (dx == 0 && dy == 0 && !forceLayout) return

        matrix.getValues(matrixValues)

        val canFill = canFill()
        val orientation = view.resources.configuration.orientation
        // Rotation is accepted only once the parent's shape matches the new orientation, so an
        // intermediate layout does not count.
        val rotated = currentOrientation != orientation && (
                (orientation == ORIENTATION_LANDSCAPE && parent.width > parent.height) || (orientation == ORIENTATION_PORTRAIT && parent.height > parent.width)
                )

        if (rotated) {
            currentOrientation = orientation
            keepFilled = autoFill && canFill
        }

        if (isRestoringState) {
            keepFilled = autoFill && canFill && keepFilled
            isRestoringState = false
        }

        val isAspectRatioKept = isRotationEvent && !rotated && !hasChangedAspectRatio(parentWidth.toFloat(), parentHeight.toFloat(), parent.width.toFloat(), parent.height.toFloat())
        val hasChangedAspectRatio = hasChangedAspectRatio(oldWidth = oldRight.minus(oldLeft).toFloat(), oldHeight = oldBottom.minus(oldTop).toFloat(), newWidth = right.minus(left).toFloat(), newHeight = bottom.minus(top).toFloat())
        parentHeight = parent.height
        parentWidth = parent.width

        // This is true only with autoFill, when fill is pinned or when a beyond-fill zoom no
        // longer covers the parent on one axis.
        val zoomToFill = autoFill && ((!hasZoomed && canFill && keepFilled) || keepFilled || (wasScaledBeyondFill && getViewHeight() < parent.height) || (wasScaledBeyondFill && getViewWidth() < parent.width))

        // When the size is unchanged and nothing is forced or filling, the current matrix is
        // already right.
        if (!forceLayout && !zoomToFill && top == oldTop && bottom == oldBottom && left == oldLeft && right == oldRight) return
        if (!forceLayout && !zoomToFill && oldBottom - oldTop == bottom - top && (oldRight - oldLeft == right - left)) return

        forceLayout = false

        // The scale factor to apply to the view after the layout change
        val scaleFactor: Float = if (zoomToFill) {
            keepFilled = true
            currentScaleConfiguration = ScaleConfiguration.FILL
            getFillScaleFactor() / getCurrentScaleFactor()
        }
        else if (wasScaledBeyondFill && !rotated) if (parent.height <= parent.width) oldRight.minus(oldLeft).toFloat() / right.minus(left)
        else oldBottom.minus(oldTop).toFloat() / bottom.minus(top).toFloat()
        else getCurrentScaleFactor() / matrixValues[Matrix.MSCALE_X]

        // A zero or negative factor would collapse or mirror the view, so the layout change is
        // ignored.
        if (scaleFactor <= 0.0f) return

        if (isAspectRatioKept) {
            // This is the old-to-new height ratio. For example, a height going from 1000 to 500
            // gives 2, so a translation of -200 becomes -100 (delta +100).
            val aspectResizeFactor = (oldBottom - oldTop).toFloat() / (bottom - top).toFloat()
            matrix.getValues(matrixValues)
            val deltaTranslationX = - (matrixValues[Matrix.MTRANS_X] - (matrixValues[Matrix.MTRANS_X] / aspectResizeFactor))
            val deltaTranslationY = - (matrixValues[Matrix.MTRANS_Y] - (matrixValues[Matrix.MTRANS_Y] / aspectResizeFactor))
            centerInLimitOut(deltaTranslationX, deltaTranslationY)
            updateViewMatrix()
            return
        }

        if (!zoomToFill && !wasScaledBeyondFill && hasChangedAspectRatio) {
            fit()
            // fit() resets the matrix, and forceLayout makes the next layout pass run even if the
            // bounds do not move.
            forceLayout = true
            return
        }

        val oldViewWidth = getViewWidth()
        val oldTransX = matrixValues[Matrix.MTRANS_X]
        val oldTransY = matrixValues[Matrix.MTRANS_Y]

        scaleBy(scaleFactor, scaleFactor)

        matrix.getValues(matrixValues)

        // scaleBy without a focus scales about the origin, which also scales the translation. That
        // shift is removed again below.
        val transXOfParent = matrixValues[Matrix.MTRANS_X] - oldTransX
        val transYOfParent = matrixValues[Matrix.MTRANS_Y] - oldTransY

        // When filling, half the width change is added back so the content stays centred
        // horizontally.
        centerInLimitOut(- transXOfParent - dx + (if (zoomToFill) ((oldViewWidth - getViewWidth()) / 2.0f) else 0.0f), - transYOfParent + (dy / 2.0f))
        updateViewMatrix()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
        // Returning false lets touches reach other listeners while zoom is off.
        if (!isZoomEnabled) return false
        clickDetector.onTouchEvent(motionEvent)
        scaleDetector.onTouchEvent(motionEvent)
        val touchPoint = PointF(motionEvent.x, motionEvent.y)
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                fling?.cancelFling()
                lastTouchPoint.set(motionEvent.x, motionEvent.y)
            }
            MotionEvent.ACTION_POINTER_DOWN -> lastTouchPoint.set(motionEvent.x, motionEvent.y)
            MotionEvent.ACTION_MOVE ->
                if (lastTouchPoint.x == -1f)
                    lastTouchPoint.set(touchPoint.x, touchPoint.y)
                else {
                    centerInLimitOut(touchPoint.x - lastTouchPoint.x, touchPoint.y - lastTouchPoint.y)
                    lastTouchPoint.set(touchPoint.x, touchPoint.y)
                }
            MotionEvent.ACTION_POINTER_UP ->
                lastTouchPoint.set(-1f, -1f)
            MotionEvent.ACTION_UP -> { }
        }
        updateViewMatrix()
        return true
    }

    @Suppress("SameParameterValue")
    private fun scaleBy(sx: Float, sy: Float, focusX: Float? = null, focusY: Float? = null) {
        // matrixValues must hold the current matrix here; callers reload it before calling.
        val deltaX = normalizeDeltaScale(matrixValues[Matrix.MSCALE_X], sx)
        val deltaY = if (sx == sy) deltaX else normalizeDeltaScale(matrixValues[Matrix.MSCALE_Y], sy)

        if (focusX != null && focusY != null) matrix.postScale(deltaX, deltaY, focusX, focusY)
        else matrix.postScale(deltaX, deltaY)

        matrix.getValues(matrixValues)
        hasZoomed = getCurrentScaleFactor() != ZOOM_MIN_LEVEL
    }

    private fun normalizeDeltaScale(currentScale: Float, deltaScale: Float): Float =
    (currentScale * deltaScale).run {
        when {
            // Below the minimum, the factor returned brings the scale to exactly the minimum. For
            // example, current 1.2 and delta 0.5 give 0.6, so 1 / 1.2 ≈ 0.833 is returned.
            this < minScaleFactor -> minScaleFactor / matrixValues[Matrix.MSCALE_X]
            // Above the maximum, the delta is shrunk to land on it. For example, max 5, current 4
            // and delta 1.5 give 6, so 1.5 × 5 / 6 = 1.25 is returned.
            this > maxScaleFactor -> deltaScale * (maxScaleFactor / this)
            else -> deltaScale
        }
    }

    private fun getNormalizedScaleFactor(scaleFactor: Float): Float =
        (scaleFactor * getCurrentScaleFactor()).run {
            when {
                this > maxScaleFactor -> maxScaleFactor / getCurrentScaleFactor()
                this < minScaleFactor -> minScaleFactor / getCurrentScaleFactor()
                else -> scaleFactor
            }
        }

    private fun scale(scaleFactor: Float, focusX: Float = 0.0f, focusY: Float = 0.0f) {
        val normalizedScaleFactor = getNormalizedScaleFactor(scaleFactor)
        scaleBy(normalizedScaleFactor, normalizedScaleFactor, focusX, focusY)
        centerInLimitOut()
    }

    private fun zoom(scaleFactor: Float) {
        scale(scaleFactor, parent.width / 2.0f, parent.height / 2.0f)
        updateViewMatrix()
    }

    /**
     * The scale factor relative to the rendered frame. It is the scale factor required to completely fill the parent viewport
     */
    private fun getFillScaleFactor(): Float  =
        if (view.height == 0 || view.width == 0) 1.0f
        else if (hasBlackStripesTopBottom()) getExpansionFactor(false)
        else if (hasBlackStripesLeftRight()) getExpansionFactor(true)
        else 1.0f

    private fun getExpansionFactor(isLeftRightExp: Boolean) : Float {
        // Parent size over content size on the stripe axis, times the current scale, gives the
        // absolute fill scale. For example, parent height 1920 and content height 607.5 give about
        // 3.16. A ratio or product of exactly 1 falls back to the current scale.
        return (if (isLeftRightExp) parent.width / getViewWidth() else parent.height / getViewHeight())
            .takeIf { it != ZOOM_MIN_LEVEL }
            ?.let { it * getCurrentScaleFactor() }
            ?.takeIf { it != ZOOM_MIN_LEVEL }
        ?: getCurrentScaleFactor()
    }

    private fun getCurrentScaleFactor() : Float {
        matrix.getValues(matrixValues)
        return matrixValues[Matrix.MSCALE_X]
    }

    /**
     * With left/right stripes the content is laid out centred, so half the empty width is added.
     * For example, 1920 wide with 607.5 of content gives 656.25.
     */
    private fun getTranslationFromParentLeft() = matrixValues[Matrix.MTRANS_X] + (if (hasBlackStripesTopBottom()) 0.0f else ((parent.width - frameWidth * rawScaleFactor) / 2.0f))

    private fun getTranslationFromParentTop() = matrixValues[Matrix.MTRANS_Y] + (if (hasBlackStripesLeftRight()) 0.0f else ((parent.height - frameHeight * rawScaleFactor) / 2.0f))

    private fun getViewWidth() = frameWidth * rawScaleFactor * getCurrentScaleFactor()

    private fun getViewHeight() = frameHeight * rawScaleFactor * getCurrentScaleFactor()

    private fun isVerticallyFittedInViewPort(): Boolean = getViewHeight() <= parent.height

    private fun isHorizontallyFittedInViewPort(): Boolean = getViewWidth() <= parent.width

    /**
     * This returns a correction that keeps the top edge at or above 0 and the bottom edge at or
     * below the parent height. It returns null when the requested move already stays inside.
     */
    private fun getNormalizedTranslationY(translationY: Float) : Float? {
        val yTranslation = getTranslationFromParentTop() + translationY
        val yDelta = parent.height - getViewHeight()
        if (yTranslation > 0) {
            return -getTranslationFromParentTop()
        } else if (yDelta - yTranslation > 0) {
            return translationY + (yDelta - yTranslation)
        }
        return null
    }

    private fun getNormalizedTranslationX(translationX: Float) : Float? {
        val xTranslation = getTranslationFromParentLeft() + translationX
        val xDelta = parent.width - getViewWidth()
        if (xTranslation > 0) {
            return -getTranslationFromParentLeft()
        } else if (xDelta - xTranslation > 0) {
            return translationX + (xDelta - xTranslation)
        }
        return null
    }

    // Keep the view inside its parent
    private fun centerInLimitOut(translationX: Float = 0.0f, translationY: Float = 0.0f) {
        var translationFixX: Float = translationX
        var translationFixY: Float = translationY
        matrix.getValues(matrixValues)
        // Content shorter than the parent is centred vertically, and the requested vertical move
        // is ignored.
        if (isVerticallyFittedInViewPort()) translationFixY = (parent.height - getViewHeight()) / 2.0f - getTranslationFromParentTop()
        else getNormalizedTranslationY(translationY)?.let { translationFixY = it }

        if (isHorizontallyFittedInViewPort()) translationFixX = (parent.width - getViewWidth()) / 2.0f - getTranslationFromParentLeft()
        else getNormalizedTranslationX(translationX)?.let { translationFixX = it }

        matrix.postTranslate(translationFixX, translationFixY)
    }

    /**
     * The two stripe checks are mutually exclusive; equal aspect ratios count as top/bottom
     * stripes.
     */
    private fun hasBlackStripesTopBottom() = parent.width.toFloat() / parent.height <= frameWidth.toFloat() / frameHeight

    private fun hasBlackStripesLeftRight() = parent.width.toFloat() / parent.height > frameWidth.toFloat() / frameHeight

    private fun canFill() : Boolean {
        var percentageOfFrameCut = ZOOM_MIN_LEVEL
        // Check if the view can be filled
        if (hasBlackStripesLeftRight()) {
            // This computes the fraction of the frame cut off at fill. For example, parent
            // 1920x1080 and frame 720x1280 give raw 0.84375, fill factor 3.16 and scaled height
            // about 3413. Visible is 1080 / 3413 ≈ 0.316, so the cut is 0.684 and fill is refused
            // at 0.39.
            val scaledParentWidth = parent.width / (frameWidth * rawScaleFactor)
            val scaledViewHeight = frameHeight * scaledParentWidth
            val cutPercentageY = parent.height.toFloat() / (scaledViewHeight * rawScaleFactor)
            percentageOfFrameCut = ZOOM_MIN_LEVEL - cutPercentageY
        } else {
            val scaledParentHeight = parent.height / (frameHeight * rawScaleFactor)
            val scaledViewWidth = frameWidth * scaledParentHeight
            val cutPercentageX = parent.width.toFloat() / (scaledViewWidth * rawScaleFactor)
            percentageOfFrameCut = ZOOM_MIN_LEVEL - cutPercentageX
        }

        // Fill is allowed only when the cut fraction is strictly below acceptableCutPercentage.
        return  percentageOfFrameCut < acceptableCutPercentage
    }

    private fun updateViewMatrix() {
        view.setTransform(matrix)
        view.invalidate()
        view.requestLayout()
        matrix.getValues(matrixValues)
        // A copy is emitted so later in-place edits to matrix do not change values already
        // published.
        mutableMatrix.value = Matrix(matrix)
    }

    private fun internalBind(frameWidth: Int, frameHeight: Int, force: Boolean) {
        // The new size must be compared before the old one is overwritten. On the first bind the
        // old size is 0x0, so the ratio is NaN, the comparison is false, and no reset happens
        // here.
        val hasChangedAspectRatio = hasChangedAspectRatio(oldWidth = this.frameWidth.toFloat(), oldHeight = this.frameHeight.toFloat(), newWidth = frameWidth.toFloat(), newHeight = frameHeight.toFloat())
        this.frameHeight = frameHeight
        this.frameWidth = frameWidth
        // This makes the next onLayoutChange apply the new frame size even if the view bounds did
        // not change.
        forceLayout = true
        if (hasChangedAspectRatio || force) {
            if (autoFill) {
                if (canFill()) fill()
                else fit()
            } else fit()
        }
    }

    private fun hasChangedAspectRatio(oldWidth: Float, oldHeight: Float, newWidth: Float, newHeight: Float): Boolean {
        val oldRatio = oldWidth / oldHeight
        val newRatio = newWidth / newHeight

        var isDifferent = false
        // The threshold is 10% of the old ratio. For example, 16:9 (1.778) to 4:3 (1.333) differs
        // by 0.444, which is at least 0.178, so it counts as changed.
        if (abs(newRatio - oldRatio) >= (oldRatio * ASPECT_RATIO_CHANGE_OFFSET)) {
            isDifferent = true
        }

        return isDifferent
    }

    private fun internalResetZoom(scaleConfiguration: ScaleConfiguration? = null) {
        lastTouchPoint.set(0.0f, 0.0f)
        isScaling = false
        wasScaledBeyondFill = false
        currentScaleConfiguration = scaleConfiguration ?: ScaleConfiguration.FIT
        matrix.reset()
        updateViewMatrix()
    }

    // Zooms the view to the fill scale factor without animation
    private fun fill() {
        fillAnimator?.cancel()
        keepFilled = true
        internalResetZoom(ScaleConfiguration.FILL)
        // After the reset the scale is 1, so this relative zoom reaches the absolute fill scale.
        zoom(getFillScaleFactor())
    }
}

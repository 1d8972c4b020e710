package com.calmevo.video_extension_virtual_background.blur

import android.graphics.Bitmap

import com.google.android.renderscript.BlendingMode
import com.google.android.renderscript.Toolkit
import com.calmevo.video_extension_virtual_background.segmentation.VirtualBackgroundProcessor

/**
 * Represents a processor that blurs the virtual background.
 * @property factor The factor to blur the virtual background. The factor must be a value between 0.0 and 1.0.
 */
class BlurVirtualBackgroundProcessor(var factor: Float = .75f) : VirtualBackgroundProcessor() {

    private companion object {
        private const val maxBlurRadius = 25
        private const val minBlurRadius = 1
    }

    override fun applyProcessing(
        input: Bitmap,
        maskingBitmap: Bitmap,
        onBitmapProcessed: (Bitmap) -> Unit
    ) {
        // The radius is clamped to 1..25, so the default 0.75 gives 25 * 0.75 = 18.75, truncated
        // to 18.
        val blurRadius = (maxBlurRadius * factor).toInt().coerceIn(minBlurRadius, maxBlurRadius)
        // The blur is taken before masking, so it still holds the whole unmasked frame.
        val blurredBackground = Toolkit.blur(input, blurRadius)
        // Input is edited in place: masking keeps only the foreground, and the blurred copy then
        // fills the rest.
        Toolkit.blend(BlendingMode.DST_IN, maskingBitmap, input)
        Toolkit.blend(BlendingMode.DST_OVER, blurredBackground, input)
        onBitmapProcessed(input)
        blurredBackground.recycle()
    }

    override fun dispose() { /* EMPTY */ }
}

/*
 * Composites each masked camera frame over a background image read from a Uri, scaled and
 * center-cropped to the frame's size. The image is decoded in a coroutine on the default
 * dispatcher, so frames that arrive before it is ready get a generated dark radial gradient
 * instead. Crops are stored in the shared virtualBackgrounds map under the Uri, so a crop already
 * made for that Uri at the same size is reused. A change in frame size discards this processor's
 * crop, its placeholder and the map entry, and later frames rebuild them.
 */
package com.calmevo.video_extension_virtual_background.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri

import com.google.android.renderscript.BlendingMode
import com.google.android.renderscript.Toolkit
import com.calmevo.video_extension_virtual_background.segmentation.VirtualBackgroundProcessor

import com.calmevo.video_extension_virtual_background.utils.UriBitmapLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Represents a processor that applies an image as virtual background
 * @property virtualBackgroundUri The Uri of the virtual background image
 */
class ImageVirtualBackgroundProcessor(val virtualBackgroundUri: Uri) : VirtualBackgroundProcessor() {
    /**
     * Full-size decoded image, which stays null until the load coroutine finishes; cropping waits
     * on it.
     */
    private var virtualBackgroundBitmap: Bitmap? = null
    private var croppedVirtualBackground: Bitmap? = null
    private var placeholderBackground: Bitmap? = null
    private var currentInputSpecs: InputSpecs? = null
    private var backgroundScope = CoroutineScope(Dispatchers.Default)
    private var fetchVirtualBackgroundJob: Job? = null

    private fun createCroppedVirtualBackground(bitmap: Bitmap) {
        // Without a loaded, unrecycled image there is nothing to crop, and the crop field is left
        // as it was.
        if (virtualBackgroundBitmap == null) return
        if (virtualBackgroundBitmap?.isRecycled == true) return

        val targetSide = bitmap
        val virtualBackgroundSide = virtualBackgroundBitmap!!
        val targetRatio = targetSide.width.toFloat() / targetSide.height
        val virtualBackgroundRatio = virtualBackgroundSide.width.toFloat() / virtualBackgroundSide.height

        // For example, a 720x1280 frame and a 1920x1080 image give 2275x1280, since 1920 * 1280 /
        // 1080 = 2275.5, and deltaX = (2275 - 720) / 2 = 777.
        // An image wider than the frame is fitted to the frame's height, any other to its width.
        val scaledWidth = when {
            virtualBackgroundRatio >= targetRatio -> (virtualBackgroundSide.width * (targetSide.height.toFloat() / virtualBackgroundSide.height)).toInt()
            else -> targetSide.width
        }

        val scaledHeight = when {
            virtualBackgroundRatio >= targetRatio -> targetSide.height
            else -> (virtualBackgroundSide.height / (virtualBackgroundSide.width.toFloat() / targetSide.width)).toInt()
        }

        val scaledVirtualBackground = Bitmap.createScaledBitmap(virtualBackgroundSide, scaledWidth, scaledHeight, false)
        // Only one axis is offset: wide images are trimmed left and right, others top and bottom.
        // For example, a 720x1600 image on a 720x1280 frame gives deltaY = (1600 - 1280) / 2 =
        // 160.
        val deltaX = if (scaledVirtualBackground.width > targetSide.width) (scaledVirtualBackground.width - targetSide.width) / 2 else 0
        val deltaY = if (scaledVirtualBackground.width <= targetSide.width) (scaledVirtualBackground.height - targetSide.height) / 2 else 0

        croppedVirtualBackground = Bitmap.createBitmap(scaledVirtualBackground, deltaX, deltaY, targetSide.width, targetSide.height)
        scaledVirtualBackground.recycle()
        croppedVirtualBackground = croppedVirtualBackground!!
        // Publishing to the shared map lets later frames at this size, from any processor using
        // this Uri, skip cropping.
        virtualBackgrounds[virtualBackgroundUri] = croppedVirtualBackground!!
    }

    override fun applyProcessing(
        input: Bitmap,
        maskingBitmap: Bitmap,
        onBitmapProcessed: (Bitmap) -> Unit
    ) {
        val currentInputSpec = InputSpecs(input.width, input.height, input.width.toFloat() / input.height)
        // This is also true on the first frame, when no specs are stored yet; removing the shared
        // entry forces a crop at the new size.
        if (currentInputSpecs != currentInputSpec) {
            croppedVirtualBackground?.recycle()
            placeholderBackground?.recycle()
            croppedVirtualBackground = null
            placeholderBackground = null
            currentInputSpecs = currentInputSpec
            virtualBackgrounds.remove(virtualBackgroundUri)
        }

        // Loading is asynchronous, so this frame still uses the placeholder; the crop is built on
        // the first call after the image arrives.
        if (virtualBackgroundBitmap == null && sharedCropFor(input) == null) obtainVirtualBackgroundBitmap()
        else if (sharedCropFor(input) == null) createCroppedVirtualBackground(input)

        croppedVirtualBackground = sharedCropFor(input)

        if (croppedVirtualBackground == null) {
            placeholderBackground = placeholderBackground ?: run {
                val width = input.width
                val height = input.height
                // Dark gray at the center fades to black at a radius of the shorter side and is
                // clamped beyond it.
                val shader = RadialGradient(
                    width / 2f,
                    height / 2f,
                    minOf(width, height).toFloat(),
                    Color.DKGRAY,
                    Color.BLACK,
                    Shader.TileMode.CLAMP
                )
                val paint = Paint().apply {
                    isDither = true
                    setShader(shader)
                }
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                    Canvas(bitmap).drawRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), paint)
                }
            }
            // DST_IN scales input pixels by the mask's alpha, then DST_OVER fills the cleared
            // pixels with the background, all written in place into input.
            Toolkit.blend(BlendingMode.DST_IN, maskingBitmap, input)
            Toolkit.blend(BlendingMode.DST_OVER, placeholderBackground!!, input)
            onBitmapProcessed(input)
            return
        }

        Toolkit.blend(BlendingMode.DST_IN, maskingBitmap, input)
        Toolkit.blend(BlendingMode.DST_OVER, croppedVirtualBackground!!, input)
        onBitmapProcessed(input)
    }

    /**
     * Only an entry with exactly the frame's width and height counts; any other size is treated as
     * missing.
     */
    private fun sharedCropFor(input: Bitmap): Bitmap? =
        virtualBackgrounds[virtualBackgroundUri]?.takeIf { it.width == input.width && it.height == input.height }

    private fun obtainVirtualBackgroundBitmap() {
        // This keeps at most one load running, so frames that arrive during a load start nothing
        // new.
        if (fetchVirtualBackgroundJob?.isActive == true) return
        fetchVirtualBackgroundJob?.cancel()
        fetchVirtualBackgroundJob = backgroundScope.launch {
            virtualBackgroundBitmap = UriBitmapLoader.load(virtualBackgroundUri)
        }
    }

    override fun dispose() {
        // Once the scope is cancelled, a pending load stops and no later load can start.
        backgroundScope.cancel()
        virtualBackgroundBitmap?.recycle()
        croppedVirtualBackground?.recycle()
        currentInputSpecs = null
        placeholderBackground?.recycle()
    }
}

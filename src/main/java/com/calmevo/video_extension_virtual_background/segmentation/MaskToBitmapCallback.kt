package com.calmevo.video_extension_virtual_background.segmentation

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.renderscript.Toolkit
import com.calmevo.video_core_av.capturer.internal.video.processor.Nv21Image
import com.google.mlkit.vision.segmentation.SegmentationMask

internal class MaskToBitmapCallback(
    private val frame: Nv21Image,
    private val processor: VirtualBackgroundProcessor,
    private val sourceBitmap: Bitmap,
    private val scaledBitmap: Bitmap,
    private val callback: (Bitmap) -> Unit
) : (SegmentationMask) -> Unit {
    override fun invoke(mask: SegmentationMask) {
        // Rotation 0, 180 or -180 keeps the frame's width and height; any other value swaps them.
        val (width, height) = if (frame.rotation == 180 || frame.rotation == -180 || frame.rotation == 0) frame.width to frame.height else frame.height to frame.width

        val maskBuffer = mask.buffer
        maskBuffer.rewind()

        // Converting the float mask values into alpha pixels.
        val pixels = IntArray(mask.height * mask.width)
        for (i in pixels.indices) {
            val maskVal: Float = maskBuffer.float
            // Only alpha carries the mask, and RGB stays black: 1.0 gives alpha 255, 0.5 gives
            // 127, 0 gives fully transparent.
            pixels[i] = Color.argb((255 * maskVal).toInt(), 0, 0, 0)
        }

        // Creating the mask bitmap from the pixels and resizing it to the frame size
        val bitmap = Bitmap.createBitmap(pixels, mask.width, mask.height, Bitmap.Config.ARGB_8888)
        val resizedMaskBitmap = Toolkit.resize(bitmap, width, height)
        bitmap.recycle()

        // The resized mask and the scaled bitmap are recycled only after the subclass calls back.
        processor.applyProcessing(sourceBitmap, resizedMaskBitmap, BitmapRecyclingCallback(scaledBitmap, resizedMaskBitmap, callback))
    }

}

/*
 * Turns each NV21 frame into an upright RGB bitmap, shrinks a copy so its longer side is a third
 * of the frame's, and sends that copy to the selfie segmenter. When the mask arrives on the given
 * executor, MaskToBitmapCallback scales it to the upright frame size and passes the frame and mask
 * to the subclass's applyProcessing, whose callback recycles the small copy and the mask.
 */
package com.calmevo.video_extension_virtual_background.segmentation

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.renderscript.Toolkit
import com.google.android.renderscript.YuvFormat
import com.calmevo.video_core_av.capturer.internal.video.processor.FrameProcessor
import com.calmevo.video_core_av.capturer.internal.video.processor.Nv21Image
import java.util.concurrent.Executor
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmenter

abstract class VirtualBackgroundProcessor : FrameProcessor {

    internal lateinit var executor: Executor

    private val segmenterImpl: Segmenter by lazy(SegmenterProvider(this))

    /**
     * Subclasses blend source and mask here; invoking the callback recycles the mask and the small
     * copy, so neither can be used after that.
     */
    abstract fun applyProcessing(sourceBitmap: Bitmap, maskBitmap: Bitmap, callback: (Bitmap) -> Unit)

    override fun applyProcessing(nv21Image: Nv21Image, executor: Executor, onBitmapProcessed: (Bitmap) -> Unit) {
        // This has to run before segmenterImpl is first read, because the provider reads this
        // executor and the segmenter keeps the first one it sees.
        this.executor = executor
        // Converting the NV21 byte array into a bitmap
        val fullFrameBitmap = Toolkit.yuvToRgbBitmap(nv21Image.byteArray, nv21Image.width, nv21Image.height, YuvFormat.NV21)
        val bitmap = when (nv21Image.rotation) {
            90, -270 -> { 90f }
            270, -90 -> { 270f }
            180, -180 -> { 180f }
            else -> null
        }?.let {
            val matrix = Matrix()
            matrix.setRotate(it)
            Bitmap.createBitmap(fullFrameBitmap, 0, 0, fullFrameBitmap.width, fullFrameBitmap.height, matrix, false)
        }?.also {
            fullFrameBitmap.recycle()
        } ?: fullFrameBitmap

        // For example, 640x480 at rotation 90 gives a 480x640 bitmap: 640/3 gives 213 and the
        // aspect ratio is 0.75, so the height is 213 and the width is 159.
        var scaledWidth = maxOf(nv21Image.width, nv21Image.height) / maskingSubSampleFactor
        var scaledHeight: Int
        val aspectRatio = bitmap.width / bitmap.height.toFloat()
        if (aspectRatio > 1f) {
            scaledHeight = (scaledWidth / aspectRatio).toInt()
        } else  {
            scaledHeight = scaledWidth
            scaledWidth = (scaledHeight * aspectRatio).toInt()
        }

        // Resizing the bitmap to a smaller scale to feed to the segmenter, create it here to be sent to callback for recycling
        val scaledBitmap = Toolkit.resize(bitmap, scaledWidth, scaledHeight)

        // Processing the image and receiving a mask from the segmenter
        segmenterImpl.process(InputImage.fromBitmap(scaledBitmap,0))
            .addOnSuccessListener(executor, MaskToBitmapCallback(nv21Image, this, bitmap, scaledBitmap, onBitmapProcessed))
    }

    protected companion object {
        const val maskingSubSampleFactor = 3
    }
}

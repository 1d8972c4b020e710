/*
 * Builds the ML Kit selfie segmenter in stream mode, with results delivered on the processor's
 * executor; the processor uses this provider as its lazy initializer.
 */
package com.calmevo.video_extension_virtual_background.segmentation

import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

internal class SegmenterProvider(private val processor: VirtualBackgroundProcessor): () -> Segmenter {
    private val segmenter: Segmenter? = null

    override fun invoke(): Segmenter {
        if (segmenter != null) return segmenter as Segmenter

        // Reading the processor's lateinit executor here throws if it has not been set yet.
        val options = SelfieSegmenterOptions.Builder()
            .setExecutor(processor.executor)
            .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
            .build()
        return Segmentation.getClient(options)
    }
}

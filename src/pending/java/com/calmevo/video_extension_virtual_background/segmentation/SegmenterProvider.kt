package com.calmevo.video_extension_virtual_background.segmentation

import p8.c_2

internal class SegmenterProvider(private val processor: VirtualBackgroundProcessor): () -> c_2 {
    private val segmenter: c_2? = null

    override fun invoke(): c_2 {
        if (segmenter != null) return segmenter as c_2

        // Reads processor.executor, which is lateinit; it must be assigned before the segmenter is
        // first built.
        val options = r8.a_2.a_3()
            .c(processor.executor)
            .d(0f)
            .b(1)
            .a()
        return p8.a_2.a(options)
    }
}

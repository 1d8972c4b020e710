package com.calmevo.video_core_av.capturer.internal.video.processor

import android.graphics.Bitmap
import java.util.concurrent.Executor

/**
 * Processes an NV21 image on the executor and passes the resulting bitmap to callback.
 */
interface FrameProcessor {

    fun applyProcessing(image: Nv21Image, executor: Executor, callback: (Bitmap) -> Unit)

    fun dispose()
}

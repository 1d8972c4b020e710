package com.calmevo.video_core_av.capturer.internal.video.processor

import java.util.concurrent.Executor

/**
 * Processes an NV21 image on the executor and passes the result to callback.
 */
interface FrameProcessor {

    fun applyProcessing(image: Nv21Image, executor: Executor, callback: (Nv21Image) -> Unit)

    fun dispose()
}

/*
 * Declares the contract for an object that receives YUV frames through dispatch, moves through the
 * listed lifecycle states via init, start, stop and dispose, carries a swappable frame processor
 * and a frame quality, and can serve a capture request through a listener.
 */
package com.calmevo.video_core_av.capturer.video.dispatcher

import android.graphics.SurfaceTexture
import android.os.Handler
import com.calmevo.video_core_av.capturer.internal.video.processor.FrameProcessor
import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.YuvFrame
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality

interface FrameDispatcher {

    val id: String

    enum class State {
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        STOPPED,
        DISPOSED
    }

    val state: State

    var frameProcessor: FrameProcessor?

    var frameQuality: FrameQuality

    val surfaceTexture: SurfaceTexture?

    val handler: Handler?

    fun init()

    fun start()

    fun stop()

    fun dispose()

    fun dispatch(frame: YuvFrame)

    /**
     * Takes a listener rather than returning a frame, so any result is delivered to the listener
     * instead of to the caller.
     */
    fun captureFrame(listener: CaptureFrameListener)
}

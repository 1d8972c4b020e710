/*
 * Wraps a WebRTC VideoCapturer in the FrameProvider lifecycle. A subclass builds the capturer
 * through createCapturer, and onInit binds it to the dispatcher's surface texture helper and
 * capturer observer. onInit must run first, because start, stop and quality changes only reach a
 * capturer that has been created. Errors from starting, stopping and disposing the capturer are
 * caught and dropped before the super call. onFailure ends in onDispose, which nulls both the
 * capturer and the dispatcher, so later lifecycle calls and captureFrame do nothing.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider

import android.content.Context
import com.calmevo.video_core_av.capturer.internal.video.dispatcher.WebRtcFrameDispatcher
import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import org.webrtc.VideoCapturer

internal abstract class BaseFrameProvider(
    val context: Context,
    capturer: VideoCapturer? = null,
) : FrameProvider {
    var capturer: VideoCapturer? = capturer
        private set

    protected var dispatcher: WebRtcFrameDispatcher? = null
        private set

    override var frameQuality: FrameQuality = FrameQuality()
        set(value) {
            field = value
            // Before onInit creates a capturer, this only stores the value; afterwards the running
            // capturer is reformatted at once.
            capturer?.changeCaptureFormat(value.width, value.height, value.fps)
        }

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        dispatcher?.captureFrame(onCaptureFrameListener)
    }

    override fun onInit(frameDispatcher: FrameDispatcher) {
        // A capturer passed to the constructor is kept. createCapturer runs only when none exists,
        // which includes a new onInit after onDispose cleared it.
        capturer = capturer ?: createCapturer(context)
        // If the dispatcher is not a WebRtcFrameDispatcher, this returns before initialize and the
        // super call. The dispatcher stays null, so captureFrame does nothing.
        dispatcher = frameDispatcher as? WebRtcFrameDispatcher ?: return
        capturer?.initialize(dispatcher!!.getSurfaceTextureHelper(), context, frameDispatcher.getCapturerObserver())
        super.onInit(frameDispatcher)
    }

    override fun onStart(width: Int, height: Int, fps: Int) {
        runCatching { capturer?.startCapture(width, height, fps) }
        super.onStart(width, height, fps)
    }

    override fun onStop() {
        runCatching { capturer?.stopCapture() }
        super.onStop()
    }

    override fun onDispose() {
        runCatching { capturer?.dispose() }
        capturer = null
        dispatcher = null
        super.onDispose()
    }

    override fun onFailure(exception: FrameProvider.Exception) {
        super.onFailure(exception)
        onDispose()
    }

    abstract fun createCapturer(context: Context): VideoCapturer?
}

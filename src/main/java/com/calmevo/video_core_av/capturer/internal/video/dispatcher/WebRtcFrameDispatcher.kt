/*
 * Feeds YUV frames into a WebRTC video track that belongs to the given media stream. init creates
 * a track over a VideoSource, and that source and the SurfaceTextureHelper are kept in shared
 * caches keyed by id and rebuilt lazily when missing. The lifecycle runs UNINITIALIZED,
 * INITIALIZED, STARTED or STOPPED, then DISPOSED, and lifecycle calls go through executeBlocking.
 * Dispatched frames are posted to the helper's handler thread, converted there, and passed to the
 * source's capturer observer only while the state is STARTED.
 */
package com.calmevo.video_core_av.capturer.internal.video.dispatcher

import android.graphics.SurfaceTexture
import android.os.Handler
import com.calmevo.video_core_av.capturer.internal.video.processor.FrameProcessor
import com.calmevo.video_core_av.capturer.internal.video.utils.CaptureVideoProcessor
import com.calmevo.video_core_av.capturer.internal.video.utils.MediaSourceCache
import com.calmevo.video_core_av.capturer.internal.video.utils.SurfaceTextureHelperCache
import com.calmevo.video_core_av.capturer.internal.video.utils.convertToVideoFrame
import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.YuvFrame
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.utils.WebRtcEnvironment
import com.calmevo.video_core_av.utils.extensions.executeBlocking
import org.webrtc.CapturerObserver
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.YuvConverter

internal class WebRtcFrameDispatcher(
    identifier: String,
    private val mediaStream: MediaStream,
    private val isScreencast: Boolean,
    private val peerConnectionFactory: PeerConnectionFactory,
) : FrameDispatcher {

    /**
     * The prefixed id is the track id and also the key into both caches.
     */
    private val streamId = "ARDAMSv_$identifier"

    private var videoTrack: VideoTrack? = null

    private val yuvConverter: YuvConverter by lazy { YuvConverter() }

    private var _state = FrameDispatcher.State.UNINITIALIZED
    override var state: FrameDispatcher.State
        get() = _state
        set(value) {
            _state = value
        }

    private var _frameQuality = FrameQuality()
    override var frameQuality: FrameQuality
        get() = _frameQuality
        set(value) {
            // When the quality is unchanged, adaptOutputFormat is not called again.
            if (_frameQuality == value) return
            _frameQuality = value
            executeBlocking {
                // getVideoSource creates and caches a source if none exists yet.
                getVideoSource().adaptOutputFormat(value.width, value.height, value.fps)
            }
        }

    override var frameProcessor: FrameProcessor? = null
        set(value) {
            field?.dispose()
            field = value
            videoProcessor.frameProcessor = value
        }

    /**
     * Built on first use, and this resolves the handler, so it may create the surface texture
     * helper.
     */
    private val videoProcessor: CaptureVideoProcessor by lazy { CaptureVideoProcessor(handler) }

    override val id: String
        get() = streamId

    /**
     * Resolved on every access, so a fresh helper replaces one whose looper thread has died.
     */
    override val handler: Handler
        get() = getSurfaceTextureHelper().handler

    override val surfaceTexture: SurfaceTexture
        get() = getSurfaceTextureHelper().surfaceTexture

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) =
        executeBlocking {
            // Capture requests made outside STARTED are silently dropped.
            if (state != FrameDispatcher.State.STARTED) return@executeBlocking
            videoProcessor.requestFrame(onCaptureFrameListener)
        }

    override fun dispatch(frame: YuvFrame) {
        // Posting keeps conversion and delivery on the helper's thread.
        handler.post { dispatchOnHandler(frame) }
    }

    private fun dispatchOnHandler(frame: YuvFrame) {
        // The state is checked again because it can change between posting and running.
        if (state != FrameDispatcher.State.STARTED) return
        if (!handler.looper.thread.isAlive) return
        frame.convertToVideoFrame(handler, yuvConverter) { videoFrame: VideoFrame? ->
            if (videoFrame == null) return@convertToVideoFrame
            getCapturerObserver()?.onFrameCaptured(videoFrame)
        }
    }

    override fun dispose() = executeBlocking {
        // Disposing before init does nothing, so a dispatcher that was never initialized can still
        // be initialized later.
        if (state == FrameDispatcher.State.UNINITIALIZED) return@executeBlocking
        if (state == FrameDispatcher.State.DISPOSED) return@executeBlocking
        state = FrameDispatcher.State.DISPOSED
        videoProcessor.release()
        // runCatching keeps one failing cleanup step from skipping the steps after it.
        kotlin.runCatching { videoTrack?.let { mediaStream.videoTracks.remove(it); it.dispose() } }
        kotlin.runCatching { MediaSourceCache.removeSource(id)?.dispose() }
        videoTrack = null
        val textureHelper = SurfaceTextureHelperCache.removeHelper(id)
        textureHelper?.dispose()
        // Pending posts such as queued dispatches are cleared after the helper is disposed.
        textureHelper?.handler?.removeCallbacksAndMessages(null)
        yuvConverter.release()
    }

    override fun init() = executeBlocking {
        // After dispose the state is DISPOSED, so init cannot revive the dispatcher.
        if (state != FrameDispatcher.State.UNINITIALIZED) return@executeBlocking
        videoTrack = peerConnectionFactory.createVideoTrack(id, getVideoSource()).also {
            mediaStream.addTrack(it)
        }
        state = FrameDispatcher.State.INITIALIZED
    }

    override fun start() = executeBlocking {
        // For example, calling start while STARTED or DISPOSED is a no-op.
        if (state != FrameDispatcher.State.INITIALIZED && state != FrameDispatcher.State.STOPPED) return@executeBlocking
        state = FrameDispatcher.State.STARTED
    }

    override fun stop() = executeBlocking {
        if (state != FrameDispatcher.State.STARTED) return@executeBlocking
        state = FrameDispatcher.State.STOPPED
        // Frame requests that are still pending are cancelled on stop.
        videoProcessor.cancelCapture()
    }

    // Reuses the cached helper while its thread is alive, otherwise creates and caches a new one.
    fun getSurfaceTextureHelper(): SurfaceTextureHelper {
        val textureHelper = SurfaceTextureHelperCache.getHelper(id)
        if (textureHelper != null && textureHelper.handler.looper.thread.isAlive) return textureHelper
        // Every helper shares the global EGL context.
        return SurfaceTextureHelper.create(id, WebRtcEnvironment.eglBase.eglBaseContext)
            .also { SurfaceTextureHelperCache.putHelper(id, it) }
    }

    fun getCapturerObserver(): CapturerObserver? {
        return getVideoSource().capturerObserver
    }

    private fun getVideoSource(): VideoSource =
        (MediaSourceCache.getSource(id) as VideoSource?)
            ?: peerConnectionFactory.createVideoSource(isScreencast).also {
                // Installing the processor routes every captured frame through videoProcessor and
                // its frameProcessor.
                it.setVideoProcessor(videoProcessor)
                MediaSourceCache.putSource(id, it)
            }
}

/*
 * Captures the screen for WebRTC by mirroring it through a MediaProjection into a virtual display
 * whose surface is the texture of a SurfaceTextureHelper; the helper hands each frame to onFrame,
 * which forwards it to the observer. CapturerState orders the calls: initialize runs only from
 * NOT_INITIALIZED and stores the observer and projection manager, startCapture obtains the
 * projection and display, and stopCapture releases them. Once dispose sets DISPOSED, both start
 * and stop do nothing. The helper is cached under a per-instance key, and its handler thread also
 * receives projection and display callbacks.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.screen

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Surface
import com.calmevo.video_core_av.capturer.internal.video.utils.SurfaceTextureHelperCache
import com.calmevo.video_core_av.utils.WebRtcEnvironment
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

internal class ScreenCapturer(
    private val permissionsData: Intent?,
    private val mediaProjectionCallback: ScreenCaptureCallback
) : VideoCapturer, VideoSink {
    private var virtualDisplay: VirtualDisplay? = null
    private var surface: Surface? = null
    private var mediaProjection: MediaProjection? = null
    private var mediaProjectionManager: MediaProjectionManager? = null
    private var capturerObserver: CapturerObserver? = null
    private var width = 0
    private var height = 0
    private var state: CapturerState = CapturerState.NOT_INITIALIZED
    /**
     * Cache key taken from this instance's hashCode, also passed as the helper thread's name when
     * a helper is created.
     */
    private val textureHelperKey: String = hashCode().toString()

    // Reuses the cached helper while its thread is alive, otherwise creates and caches a new one
    fun getOrCreateSurfaceTextureHelper(): SurfaceTextureHelper {
        val existing = SurfaceTextureHelperCache.getHelper(textureHelperKey)?.takeIf {
            it.handler.looper.thread.isAlive
        }
        if (existing != null) return existing
        val helper = SurfaceTextureHelper.create(textureHelperKey, WebRtcEnvironment.eglBase.eglBaseContext!!)!!
        SurfaceTextureHelperCache.putHelper(textureHelperKey, helper)
        return helper
    }
    private fun helper(): SurfaceTextureHelper = getOrCreateSurfaceTextureHelper()

    @Synchronized
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        // Ignored unless capturing; once started the new size is stored, and nothing more happens
        // if no display exists yet.
        if (state != CapturerState.STARTED) return
        this.width = width
        this.height = height
        if (virtualDisplay != null) {
            // From Android 14 a projection backs one display only and its permission data gives no
            // second projection, so there the display is resized in place instead of restarted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                helper().setTextureSize(width, height)
                virtualDisplay!!.resize(width, height, DisplayMetrics.DENSITY_400)
                return
            }
            // Below Android 14 the display is rebuilt. stopCapture drops the projection and sets
            // STOPPED, which lets startCapture proceed. The cached helper is disposed so
            // startCapture creates a fresh one, and a new projection is then requested from the
            // same permission data.
            stopCapture()
            SurfaceTextureHelperCache.removeHelper(textureHelperKey)?.dispose()
            startCapture(width, height, framerate)
        }
    }

    @Synchronized
    override fun dispose() {
        // After this, start and stop return at once, so stopCapture must come first if the
        // projection and display are to be released.
        state = CapturerState.DISPOSED
        SurfaceTextureHelperCache.removeHelper(textureHelperKey)?.dispose()
    }

    @Synchronized
    override fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper,
        applicationContext: Context,
        capturerObserver: CapturerObserver
    ) {
        if (state != CapturerState.NOT_INITIALIZED) return
        state = CapturerState.INITIALIZED
        this.capturerObserver = capturerObserver
        mediaProjectionManager = applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    override fun onFrame(frame: VideoFrame) {
        // Requires initialize to have set the observer, otherwise this throws.
        capturerObserver!!.onFrameCaptured(frame)
    }

    @Synchronized
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        if (state == CapturerState.STARTED || state == CapturerState.DISPOSED) return
        state = CapturerState.STARTED
        this.width = width
        this.height = height
        // Reuses a projection that is still held; after stopCapture it is null, so a new one is
        // requested, with its callback on the helper's handler.
        mediaProjection = mediaProjection ?: mediaProjectionManager!!.getMediaProjection(RESULT_OK, permissionsData!!).apply {
            registerCallback(mediaProjectionCallback.callback, helper().handler)
        }
        // The display must exist before the observer is told capture started and before the helper
        // starts delivering frames.
        startVirtualDisplay()
        capturerObserver!!.onCapturerStarted(true)
        helper().startListening(this@ScreenCapturer)
    }

    @Synchronized
    override fun stopCapture() {
        if (state == CapturerState.STOPPED || state == CapturerState.DISPOSED) return
        state = CapturerState.STOPPED
        // Frame delivery stops first, so no frame arrives while the display and surface are
        // released.
        helper().stopListening()
        capturerObserver!!.onCapturerStopped()
        virtualDisplay?.release()
        virtualDisplay = null
        surface?.release()
        surface = null
        mediaProjection?.let {
            // Unregistering before stop keeps this stop from being reported through the capture
            // callback.
            it.unregisterCallback(mediaProjectionCallback.callback)
            it.stop()
            mediaProjection = null
        }
    }

    private fun startVirtualDisplay() {
        // The texture is sized to the dimensions the display below is created with.
        helper().setTextureSize(width, height)
        val surface = Surface(helper().surfaceTexture).also { this.surface = it }

        virtualDisplay = mediaProjection!!.createVirtualDisplay(
            "WebRTC_ScreenCapture",
            width,
            height,
            DisplayMetrics.DENSITY_400,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
            surface,
            object : VirtualDisplay.Callback() {
                // Set by onResumed; onPaused calls onCaptureResumed only after an onResumed, and
                // onStopped clears the flag so a pause after a stop reports nothing.
                private var resumed = false
                override fun onPaused() {
                    super.onPaused()
                    if (resumed) mediaProjectionCallback.onCaptureResumed()
                    resumed = false
                }
                override fun onResumed() {
                    super.onResumed()
                    resumed = true
                    // Every onResumed is reported as onCapturePaused, whatever the previous state.
                    mediaProjectionCallback.onCapturePaused()
                }
                override fun onStopped() {
                    super.onStopped()
                    resumed = false
                }
            },
            helper().handler
        )
    }

    override fun isScreencast(): Boolean = true

    enum class CapturerState { NOT_INITIALIZED, INITIALIZED, STARTED, STOPPED, DISPOSED }

    companion object
}

// Stand-in for the native UVC (USB video class) camera driver: opens nothing, reports no sizes, and while previewing sends blank NV21 frames of the preview size at the preview rate.
package com.calmevo.video_extension_external_camera.internal

import android.graphics.SurfaceTexture
import android.view.Surface
import com.calmevo.video_extension_external_camera.UsbData
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class UVCCamera {

    /** A frame size the device offers, with its frame rates as the device names them. */
    class Size(val width: Int, val height: Int, val fps: List<String>?, val currentFrameRate: String)

    companion object {
        const val DEFAULT_PREVIEW_WIDTH = 640
        const val DEFAULT_PREVIEW_HEIGHT = 480
        const val DEFAULT_PREVIEW_MIN_FPS = 1
    }

    /** Read from the device by updateCameraParams; the stand-in device describes no sizes. */
    var supportedSizeList: List<Size>? = null
        private set

    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "uvc-camera").apply { isDaemon = true } }
    private var usbData: UsbData? = null
    private var callback: ICameraCallback? = null
    private var width = DEFAULT_PREVIEW_WIDTH
    private var height = DEFAULT_PREVIEW_HEIGHT
    private var fps = DEFAULT_PREVIEW_MIN_FPS
    private var previewing = false
    private var frames: ScheduledFuture<*>? = null

    @Synchronized
    fun connect(usbData: UsbData) {
        check(usbData.fileDescriptor >= 0) { "USB device ${usbData.deviceName} is not open" }
        this.usbData = usbData
        restartFrames()
    }

    fun setPreviewDisplay(surfaceTexture: SurfaceTexture?) {}

    @Synchronized
    fun setFrameCallback(callback: ICameraCallback) {
        this.callback = callback
    }

    @Synchronized
    fun initialize(surface: Surface, callback: ICameraCallback) {
        this.callback = callback
    }

    @Synchronized
    fun updateCameraParams() {
        supportedSizeList = emptyList()
    }

    @Synchronized
    fun setPreviewSize(width: Int, height: Int, mode: Int, fps: Int) {
        this.width = width
        this.height = height
        this.fps = fps.coerceAtLeast(1)
        restartFrames()
    }

    @Synchronized
    fun startPreview() {
        previewing = true
        restartFrames()
    }

    @Synchronized
    fun stopPreview() {
        previewing = false
        restartFrames()
    }

    @Synchronized
    fun destroy() {
        previewing = false
        restartFrames()
        usbData = null
        scheduler.shutdown()
    }

    /** Frames flow only while a connected device is previewing. */
    private fun restartFrames() {
        frames?.cancel(false)
        frames = null
        if (!previewing || usbData == null || scheduler.isShutdown) return
        val frameWidth = width
        val frameHeight = height
        frames = scheduler.scheduleAtFixedRate({
            val frame = ByteBuffer.allocateDirect(frameWidth * frameHeight * 3 / 2)
            for (i in frameWidth * frameHeight until frame.capacity()) frame.put(i, 128.toByte())
            synchronized(this) { callback }?.onFrame(frame, frameWidth, frameHeight)
        }, 0, 1_000_000L / fps, TimeUnit.MICROSECONDS)
    }
}

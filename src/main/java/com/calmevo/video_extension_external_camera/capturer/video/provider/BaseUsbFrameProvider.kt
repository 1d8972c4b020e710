/*
 * Feeds frames from a USB camera, driven through a UVCCamera, into a FrameDispatcher and picks the
 * nearest supported size and rate for a requested quality. onInit builds the camera on the
 * dispatcher's surface texture and connects it. onStart initializes it with a Surface, applies the
 * requested quality and starts preview. onStop, onDispose and onFailure stop or destroy it. Frames
 * arrive through onFrame and camera errors through onError; an exception in onInit or onStart ends
 * in fail and skips the matching super call.
 */
package com.calmevo.video_extension_external_camera.capturer.video.provider

import android.view.Surface

import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.VideoFrame
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.capturer.video.provider.fail
import com.calmevo.video_extension_external_camera.UsbData
import com.calmevo.video_extension_external_camera.internal.ICameraCallback
import com.calmevo.video_extension_external_camera.internal.UVCCamera

import java.nio.ByteBuffer

class BaseUsbFrameProvider(val usbData: UsbData) : ICameraCallback, UsbFrameProvider {

    private var camera: UVCCamera? = null
    private var frameDispatcher: FrameDispatcher? = null

    /**
     * Built once, on first read, so the camera must already exist from onInit or the list stays
     * empty for the life of this object. A size with no listed rates adds one entry at its current
     * rate; otherwise it adds one entry per listed rate. A rate that does not parse as an Int
     * falls back to DEFAULT_PREVIEW_MIN_FPS.
     */
    override val supportedFrameQualities: List<FrameQuality> by lazy {
        camera?.updateCameraParams()
        val qualities = mutableListOf<FrameQuality>()
        camera?.supportedSizeList?.forEach { size ->
            if (size.fps.isNullOrEmpty()) {
                val fps = runCatching { size.currentFrameRate.toInt() }.getOrNull()
                    ?: UVCCamera.DEFAULT_PREVIEW_MIN_FPS
                qualities.add(FrameQuality(size.width, size.height, fps))
            } else {
                size.fps?.forEach {
                    val fps = runCatching { it.toInt() }.getOrNull()
                        ?: UVCCamera.DEFAULT_PREVIEW_MIN_FPS
                    qualities.add(FrameQuality(size.width, size.height, fps))
                }
            }

        }
        qualities
    }

    override var frameQuality: FrameQuality = FrameQuality(
        UVCCamera.DEFAULT_PREVIEW_WIDTH,
        UVCCamera.DEFAULT_PREVIEW_HEIGHT,
        UVCCamera.DEFAULT_PREVIEW_MIN_FPS
    )
        set(value) {
            // An equal value is skipped only once a camera exists. The field keeps the requested
            // quality, while the camera is given the nearest supported one.
            if (value == field && camera != null) return
            field = value
            val nearestFrameQuality = getNearestCaptureQualitySupported(value)
            camera?.setPreviewSize(
                nearestFrameQuality.width,
                nearestFrameQuality.height,
                0,
                nearestFrameQuality.fps
            )
        }

    /**
     * The dispatcher is stored before the camera is built, so onStart and onFrame can reach it.
     */
    override fun onInit(frameDispatcher: FrameDispatcher) {
        this.frameDispatcher = frameDispatcher
        try {
            camera = UVCCamera().apply {
                setPreviewDisplay(frameDispatcher.surfaceTexture)
                setFrameCallback(this@BaseUsbFrameProvider)
                startPreview()
            }
            camera!!.connect(usbData)
        } catch (e: kotlin.Exception) {
            fail(FrameProvider.Exception("Camera is already in use."))
            return
        }
        super.onInit(frameDispatcher)
    }

    override fun onStart(width: Int, height: Int, fps: Int) {
        // Called before onInit has run, this returns without starting anything and without calling
        // super.onStart.
        if (frameDispatcher == null) return

        try {
            camera?.initialize(Surface(frameDispatcher!!.surfaceTexture), this)
            // Runs after initialize, so the setter above pushes the nearest supported size to the
            // initialized camera before preview restarts.
            frameQuality = FrameQuality(width, height, fps)
            camera?.startPreview()
        } catch (e: kotlin.Exception) {
            fail(FrameProvider.Exception("Could not start the camera!!"))
            return
        }

        super.onStart(width, height, fps)
    }

    override fun onStop() {
        camera?.stopPreview()
        super.onStop()
    }

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        frameDispatcher?.captureFrame(onCaptureFrameListener)
    }

    override fun onDispose() {
        camera?.destroy()
        super.onDispose()
    }

    /**
     * The camera's error code string becomes the exception message.
     */
    override fun onError(code: String) {
        fail(FrameProvider.Exception(code))
    }

    /**
     * The camera is destroyed first, then the failure is passed on to the base handling.
     */
    override fun onFailure(exception: FrameProvider.Exception) {
        camera?.destroy()
        super.onFailure(exception)
    }

    /**
     * The buffer is wrapped with the width and height reported by the camera, not with
     * frameQuality.
     */
    override fun onFrame(buffer: ByteBuffer, width: Int, height: Int) {
        frameDispatcher?.dispatch(VideoFrame.create(buffer, width, height))
    }

    override fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality {
        // Check for a supported format that matches the requested width and height exactly.
        val exactMatch: FrameQuality? = getExactMatchCaptureFormat(desiredFrameQuality)

        // Otherwise fail over to a format with an equal aspect ratio, then to the default one.
        val ratioMatch: FrameQuality? = exactMatch ?: getCaptureFormatByRatio(desiredFrameQuality)
        val ratioMatchNotNull = if (ratioMatch != null) ratioMatch else getDefaultCaptureFormat()

        // The rate is capped by the chosen format. For example, a request for 60 against a 30
        // format gives 30, a request for 15 stays 15, and a negative request becomes 0.
        val fps = desiredFrameQuality.fps.coerceIn(0, ratioMatchNotNull.fps)

        return FrameQuality(
            width = ratioMatchNotNull.width,
            height = ratioMatchNotNull.height,
            fps = fps
        )
    }

    private fun getDefaultCaptureFormat(): FrameQuality {
        return FrameQuality(
            UVCCamera.DEFAULT_PREVIEW_WIDTH,
            UVCCamera.DEFAULT_PREVIEW_HEIGHT,
            UVCCamera.DEFAULT_PREVIEW_MIN_FPS
        )
    }

    private fun getCaptureFormatByRatio(desiredFrameQuality: FrameQuality): FrameQuality? {
        val targetRatio: Float = desiredFrameQuality.width.toFloat() / desiredFrameQuality.height
        // Supported formats are scanned in list order, and the first hit wins. For example, for
        // 1280x720, 1920x1080 is rejected because both sides are larger, while 640x360 matches the
        // same ratio. The ratios are compared with exact float equality.
        for (form in supportedFrameQualities) {
            // First supported format not larger in both dimensions that has the same aspect ratio.
            if ((form.width <= desiredFrameQuality.width || form.height <= desiredFrameQuality.height)
                && form.width.toFloat() / form.height == targetRatio
            ) {
                return form
            }
        }
        return null
    }

    private fun getExactMatchCaptureFormat(desiredFrameQuality: FrameQuality): FrameQuality? {
        for (form in supportedFrameQualities) {
            // Only width and height are compared, so the first entry of that size wins whatever
            // its rate.
            if (form.width == desiredFrameQuality.width && form.height == desiredFrameQuality.height) {
                return form
            }
        }
        return null
    }


}

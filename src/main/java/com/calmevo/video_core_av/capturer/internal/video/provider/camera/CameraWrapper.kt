package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import com.calmevo.video_core_av.capturer.video.provider.camera.FlashLightController
import com.calmevo.video_core_av.capturer.video.provider.camera.ZoomController
import org.webrtc.VideoCapturer

/**
 * Use create to choose between the legacy and camera2 implementations.
 */
internal interface CameraWrapper {

    /**
     * Camera capturer factory
     */
    companion object {
        /**
         * The [CameraWrapper] factory: a legacy camera wrapper when [legacy] is true. Each call
         * builds a new instance.
         */
        fun create(legacy: Boolean): CameraWrapper = if (legacy) Camera1Wrapper() else Camera2Wrapper()
    }

    /**
     * Set the selected camera capturer
     */
    fun setCapturer(value: VideoCapturer?)

    /**
     * Select a camera by name
     */
    fun selectCamera(cameraId: String)

    /**
     * Stop capturing
     */
    fun stopCapture()

    /**
     * The camera zoom controller
     */
    val zoomController: ZoomController

    /**
     * The camera flash light controller
     */
    val flashLightController: FlashLightController
}

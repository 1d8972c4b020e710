/*
 * Wraps a typed WebRTC camera capturer and lazily builds zoom and flashlight controllers from this
 * wrapper. Stopping resets zoom and turns the torch off; selecting a camera stops first, stores
 * the id, then passes that id to both controllers.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom.BaseZoomController
import org.webrtc.CameraVideoCapturer
import org.webrtc.VideoCapturer

internal abstract class BaseCameraWrapper<T : CameraVideoCapturer> : CameraWrapper {

    abstract var capturer: T?

    @Suppress("UNCHECKED_CAST")
    override fun setCapturer(value: VideoCapturer?) {
        capturer = value as T?
    }

    override val zoomController: BaseZoomController by lazy { BaseZoomController.create(this) }

    override val flashLightController: FlashLight by lazy { FlashLight.create(this) }

    /**
     * Stays empty until selectCamera is first called.
     */
    var cameraId = ""

    override fun stopCapture() {
        zoomController.reset()
        flashLightController.turnOff()
    }

    override fun selectCamera(cameraId: String) {
        stopCapture()
        this.cameraId = cameraId
        zoomController.resetZoom(cameraId)
        flashLightController.onCameraChanged(cameraId)
    }
}

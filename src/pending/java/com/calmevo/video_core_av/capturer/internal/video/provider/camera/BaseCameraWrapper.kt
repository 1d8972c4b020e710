package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom.BaseZoomController

internal abstract class BaseCameraWrapper : CameraWrapper {

    override val zoomController: BaseZoomController by lazy { BaseZoomController.create(this) }

    override val flashLightController: FlashLight by lazy { FlashLight.create(this) }

    var cameraId = ""

    override fun stopCapture() {
        zoomController.reset()
        flashLightController.turnOff()
    }

    /**
     * Stops zoom and torch on the old camera before the id changes, so reset never reaches the new
     * camera.
     */
    override fun selectCamera(cameraId: String) {
        stopCapture()
        this.cameraId = cameraId
        zoomController.resetZoom(cameraId)
        flashLightController.onCameraChanged(cameraId)
    }
}

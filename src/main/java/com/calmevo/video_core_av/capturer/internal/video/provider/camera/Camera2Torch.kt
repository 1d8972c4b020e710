/*
 * Switches the torch of a Camera2 device by rewriting the running capture session's repeating
 * request with a new flash mode. The wrapper supplies the camera id and request builder, and
 * enabled starts false and holds the last outcome.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import kotlinx.coroutines.flow.MutableStateFlow

internal class Camera2Torch(private val cameraWrapper: Camera2Wrapper) : FlashLight(), CameraSessionProvider {

    override val cameraSession: Camera2Wrapper get() = cameraWrapper

    override val enabled = MutableStateFlow(false)

    override val isSupported: Boolean get() {
        return runCatching {
            // A camera without the FLASH_INFO_AVAILABLE key, or whose characteristics cannot be
            // read, counts as unsupported.
            cameraManager.getCameraCharacteristics(cameraSession.cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
        }.getOrDefault(false)
    }

    override fun tryEnable(): Boolean {
        if (!isSupported) return false
        enabled.value = runCatching {
            // Reuses the session's own builder so its other settings carry over, and
            // setRepeatingRequest replaces the current repeating request so the torch stays on for
            // the following frames.
            val builder = cameraSession.capturerRequestBuilder!!
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            builder.addTarget(surface!!)
            captureSession!!.setRepeatingRequest(builder.build(), null, null)
            true
        }.getOrDefault(false)
        return true
    }

    override fun tryDisable(): Boolean {
        if (!isSupported) return false
        enabled.value = runCatching {
            val builder = cameraSession.capturerRequestBuilder!!
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            builder.addTarget(surface!!)
            captureSession!!.setRepeatingRequest(builder.build(), null, null)
            false
        }.getOrDefault(false)
        return true
    }
}

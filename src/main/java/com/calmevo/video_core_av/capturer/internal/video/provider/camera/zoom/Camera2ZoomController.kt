/*
 * Applies zoom to a camera2 session: the interpolator picks key and value, which are set on the
 * shared request builder and resent as the repeating request. resetZoom resets the value to 1,
 * then rebuilds the interpolator from the given camera's characteristics, keeping the old one if
 * that throws.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom

import android.hardware.camera2.CaptureRequest
import com.calmevo.video_core_av.capturer.internal.video.provider.camera.Camera2Wrapper
import com.calmevo.video_core_av.capturer.internal.video.provider.camera.CameraSessionProvider

internal class Camera2ZoomController(
    private val cameraWrapper: Camera2Wrapper
) : BaseZoomController(), CameraSessionProvider {

    override val cameraSession: Camera2Wrapper
        get() = cameraWrapper

    override var interpolator: ZoomControl? = null

    override fun tryChange(zoom: Float): Boolean {
        return runCatching {
            var appliedZoom = zoom
            interpolator?.setZoom(zoom) { key, value ->
                val builder = cameraSession.capturerRequestBuilder!!
                (value as? Float)?.let { appliedZoom = it }
                @Suppress("UNCHECKED_CAST")
                builder.set(key!! as CaptureRequest.Key<Any?>, value)
                captureSession!!.setRepeatingRequest(builder.build(), null, null)
            }
            value.value = appliedZoom
            true
        }.getOrElse { false }
    }

    override fun resetZoom(cameraId: String) {
        super.resetZoom(cameraId)
        runCatching {
            interpolator = cameraId.let(cameraSession.cameraManager::getCameraCharacteristics)
                .let(::fromCharacteristics)
        }
    }
}

/*
 * Applies zoom to a legacy camera by reading its parameters, setting the zoom index (smoothly when
 * the device supports it) and writing the parameters back. The interpolator is rebuilt from the
 * current camera's parameters on each resetZoom, and tryChange reports any failure as false rather
 * than throwing.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom

import com.calmevo.video_core_av.capturer.internal.video.provider.camera.Camera1Wrapper
import com.calmevo.video_core_av.capturer.internal.video.provider.camera.LegacyCameraProvider

@Suppress("DEPRECATION")
internal class Camera1ZoomController(
    private val cameraWrapper: Camera1Wrapper
) : BaseZoomController(), LegacyCameraProvider {

    override val cameraHolder: Camera1Wrapper
        get() = cameraWrapper

    override var interpolator: ZoomControl? = null

    override fun tryChange(zoom: Float): Boolean {
        return runCatching {
            interpolator?.setZoom(zoom) { _, value ->
                value as Float
                val params = camera!!.parameters
                params.isZoomSupported
                // toInt truncates, so a request of 2.7 sets index 2.
                if (params.isSmoothZoomSupported) camera!!.startSmoothZoom(value.toInt())
                else params.setZoom(value.toInt())
                camera!!.parameters = params
            }
            value.value = zoom
            true
        }.getOrElse { false }
    }

    override fun resetZoom(cameraId: String) {
        super.resetZoom(cameraId)
        runCatching {
            interpolator = camera!!.parameters.let(::fromParameters)
        }
    }
}

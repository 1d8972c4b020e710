/*
 * Wraps legacy camera parameters: the range is 1 to maxZoom when zoom is supported, else 1..1, and
 * setZoom passes the raw zoom with a null key only when supported.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom

import android.hardware.Camera
import android.hardware.camera2.CaptureRequest
import android.util.Range

@Suppress("DEPRECATION")
internal class LegacyZoomInterpolator(cameraParameters: Camera.Parameters) : ZoomControl {

    private val supported = cameraParameters.isZoomSupported

    override val range: Range<Float> = Range(
        1f,
        if (supported) cameraParameters.maxZoom.toFloat() else 1f
    )

    override fun setZoom(zoom: Float, block: (CaptureRequest.Key<*>?, Any?) -> Unit) {
        if (supported) block(null, zoom)
    }
}

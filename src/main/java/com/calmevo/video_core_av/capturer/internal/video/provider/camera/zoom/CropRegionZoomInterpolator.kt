/*
 * Zooms through the camera2 crop region: the range runs from 1 to the sensor's reported maximum
 * digital zoom, or 1..1 if none is reported, and each zoom factor becomes a centered rectangle
 * inside the active pixel array, handed to the block under SCALER_CROP_REGION.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Range

internal data class CropRegionZoomInterpolator(
    private val cameraCharacteristics: CameraCharacteristics
) : ZoomControl {

    override val range: Range<Float> = Range(
        1f,
        cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
    )

    override fun setZoom(zoom: Float, block: (CaptureRequest.Key<*>?, Any?) -> Unit) {
        val activeRect =
            cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
        val cropRegion = cropRect(activeRect, zoom)
        block(CaptureRequest.SCALER_CROP_REGION, cropRegion)
    }

    // Centered crop of the active array, shrunk by the zoom factor.
    private fun cropRect(activeRect: Rect, zoom: Float): Rect {
        // Example: a 4000x3000 array at zoom 2 gives a 2000x1500 crop at left 1000, top 750, that
        // is Rect(1000, 750, 3000, 2250).
        val newCropWidth = activeRect.width() / zoom
        val newCropHeight = activeRect.height() / zoom
        val newCropLeft = (activeRect.width() - newCropWidth) / 2f
        val newCropTop = (activeRect.height() - newCropHeight) / 2f
        return Rect(
            newCropLeft.toInt(),
            newCropTop.toInt(),
            (newCropLeft + newCropWidth).toInt(),
            (newCropTop + newCropHeight).toInt()
        )
    }
}

/*
 * Chooses the zoom strategy for a camera: legacy parameters always get a LegacyZoomInterpolator,
 * while camera2 devices use the crop region below API 30 and, from API 30, the zoom ratio key
 * whenever the device reports a ratio range.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom

import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import androidx.annotation.RequiresApi

internal fun fromParameters(cameraParameters: Camera.Parameters): ZoomControl? =
    LegacyZoomInterpolator(cameraParameters)

internal fun fromCharacteristics(cameraCharacteristics: CameraCharacteristics): ZoomControl? {
    return when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> CropRegionZoomInterpolator(
            cameraCharacteristics
        )

        else -> cameraCharacteristics.rZoomRatioRange()?.let(::AndroidRZoomInterpolator)
            ?: CropRegionZoomInterpolator(cameraCharacteristics)
    }
}

@RequiresApi(Build.VERSION_CODES.R)
private fun CameraCharacteristics.rZoomRatioRange() =
    get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)

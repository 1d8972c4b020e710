/*
 * Zooms on API 30 and later through CONTROL_ZOOM_RATIO, clamping the requested ratio into the
 * device's reported range before passing key and value to the block.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom

import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.util.Range
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.R)
internal data class AndroidRZoomInterpolator(override val range: Range<Float>) : ZoomControl {

    override fun setZoom(zoom: Float, block: (CaptureRequest.Key<*>?, Any?) -> Unit) {
        val requestKey = CaptureRequest.CONTROL_ZOOM_RATIO
        val coercedValue = zoom.coerceIn(range.lower..range.upper)
        block(requestKey, coercedValue)
    }
}

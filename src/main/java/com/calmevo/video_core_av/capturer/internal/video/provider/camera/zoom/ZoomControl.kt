/*
 * Zoom strategy contract: exposes a range and passes the key and value to apply.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom

import android.hardware.camera2.CaptureRequest
import android.util.Range

internal interface ZoomControl {

    val range: Range<Float>

    fun setZoom(zoom: Float, block: (CaptureRequest.Key<*>?, Any?) -> Unit)
}

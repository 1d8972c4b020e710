/*
 * Camera zoom control: tryChange returns a Boolean outcome, value publishes the current zoom as a
 * StateFlow, and range may be null.
 */
package com.calmevo.video_core_av.capturer.video.provider.camera

import android.util.Range
import kotlinx.coroutines.flow.StateFlow

interface ZoomController {

    val isSupported: Boolean
    fun tryChange(value: Float): Boolean
    val value: StateFlow<Float>
    val range: Range<Float>?
}

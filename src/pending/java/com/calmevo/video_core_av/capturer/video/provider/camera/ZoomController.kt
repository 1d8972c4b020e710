package com.calmevo.video_core_av.capturer.video.provider.camera

import android.util.Range
import yg.j0_2

interface ZoomController {

    fun isSupported(): Boolean
    fun tryChange(value: Float): Boolean
    fun getValue(): j0_2
    /**
     * The range may be null, so callers cannot rely on known bounds before tryChange.
     */
    fun getRange(): Range<Float>?
}

/*
 * Shared base for camera zoom controllers: it keeps the current zoom as a state flow starting at 1
 * and derives range and support from whichever interpolator a subclass supplies. Subclasses
 * install the interpolator in resetZoom, so until then range is 1..1 and isSupported is false.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom

import android.util.Range
import com.calmevo.video_core_av.capturer.internal.video.provider.camera.CameraWrapper
import com.calmevo.video_core_av.capturer.internal.video.provider.camera.Camera1Wrapper
import com.calmevo.video_core_av.capturer.internal.video.provider.camera.Camera2Wrapper
import com.calmevo.video_core_av.capturer.video.provider.camera.ZoomController
import kotlinx.coroutines.flow.MutableStateFlow

internal abstract class BaseZoomController : ZoomController {

    abstract val interpolator: ZoomControl?

    override val range: Range<Float>
        get() = interpolator?.range ?: Range(DEFAULT_ZOOM_VALUE, DEFAULT_ZOOM_VALUE)

    override val isSupported: Boolean
        get() = range.upper != range.lower

    override val value = MutableStateFlow(DEFAULT_ZOOM_VALUE)

    open fun resetZoom(cameraId: String) {
        value.value = DEFAULT_ZOOM_VALUE
    }

    open fun reset() {
        value.value = DEFAULT_ZOOM_VALUE
    }

    companion object {
        private const val DEFAULT_ZOOM_VALUE = 1f

        /**
         * Camera1Wrapper gets the legacy controller; any other wrapper is cast to Camera2Wrapper.
         */
        fun create(cameraWrapper: CameraWrapper): BaseZoomController {
            return if (cameraWrapper is Camera1Wrapper) Camera1ZoomController(cameraWrapper)
            else Camera2ZoomController(cameraWrapper as Camera2Wrapper)
        }
    }
}

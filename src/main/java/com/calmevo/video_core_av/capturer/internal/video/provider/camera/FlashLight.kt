/*
 * Base torch controller that exposes its on/off state as a StateFlow starting at false. Both
 * switching cameras and turning off only reset that flag here, and create picks a Camera1 or
 * Camera2 torch by the wrapper's type.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import com.calmevo.video_core_av.capturer.video.provider.camera.FlashLightController
import kotlinx.coroutines.flow.MutableStateFlow

internal abstract class FlashLight : FlashLightController {
    override val enabled: MutableStateFlow<Boolean> = MutableStateFlow(false)

    open fun onCameraChanged(cameraId: String) {
        enabled.value = false
    }

    open fun turnOff() {
        enabled.value = false
    }

    companion object {

        fun create(cameraWrapper: CameraWrapper): FlashLight = when (cameraWrapper) {
            is Camera1Wrapper -> Camera1Torch(cameraWrapper)
            else -> Camera2Torch(cameraWrapper as Camera2Wrapper)
        }
    }
}

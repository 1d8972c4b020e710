/*
 * Drives the flash of a legacy android.hardware.Camera, reached through the wrapped
 * Camera1Wrapper, as a torch. isSupported gates both switches, and each switch records its outcome
 * in enabled instead of throwing.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import android.content.pm.PackageManager
import android.hardware.Camera
import com.calmevo.video_utils.ContextRetainer

internal class Camera1Torch(private val cameraWrapper: Camera1Wrapper) : FlashLight(), LegacyCameraProvider {

    override val cameraHolder: Camera1Wrapper get() = cameraWrapper

    override val isSupported: Boolean get() {
        // Needs the system flash feature and torch among the camera's flash modes; a null camera,
        // parameters or mode list throws inside runCatching and yields false.
        return if (ContextRetainer.context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            runCatching {
                camera!!.parameters!!.supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
            }.getOrDefault(false)
        } else false
    }

    override fun tryEnable(): Boolean {
        enabled.value = runCatching {
            if (isSupported) {
                // The parameters are a copy, so the new flash mode applies only once it is
                // assigned back below.
                val params = camera!!.parameters!!
                params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                camera!!.parameters = params
                true
            } else false
        }.getOrDefault(false)
        return true
    }

    override fun tryDisable(): Boolean {
        enabled.value = runCatching {
            if (isSupported) {
                val params = camera!!.parameters!!
                params.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera!!.parameters = params
            }
            false
        }.getOrDefault(false)
        return true
    }
}

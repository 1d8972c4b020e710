package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import android.hardware.Camera

/**
 * Wraps the legacy android.hardware.Camera API, which is deprecated since API 21 in favour of
 * camera2.
 */
@Suppress("DEPRECATION")
internal interface LegacyCameraProvider {

    val cameraHolder: Camera1Wrapper

    /**
     * The legacy camera; a null holder session throws here.
     */
    val camera: Camera?
        get() = cameraHolder.camera
}

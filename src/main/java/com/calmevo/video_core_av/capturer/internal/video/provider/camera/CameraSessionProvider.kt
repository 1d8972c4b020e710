package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.view.Surface

/**
 * The accessors reach camera2 objects only through cameraSession, which is read on every call, so
 * a replaced session is picked up.
 */
internal interface CameraSessionProvider {

    val cameraSession: Camera2Wrapper

    /**
     * The camera surface
     */
    val surface: Surface?
        get() = cameraSession.cameraSurface

    /**
     * The camera manager
     */
    val cameraManager: CameraManager
        get() = cameraSession.cameraManager

    /**
     * The capture session
     */
    val captureSession: CameraCaptureSession?
        get() = cameraSession.cameraSession
}

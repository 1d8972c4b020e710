package com.calmevo.video_core_av.capturer.internal.video.provider.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.view.Surface;

/**
 * The static accessors reach camera2 objects only through getCameraSession().
 */
public abstract interface CameraSessionProvider {

    /**
     * Camera session provider accessors
     */
    public static abstract class CameraSessionAccessors {
        /**
         * Get the camera surface
         */
        public static Surface getSurface(CameraSessionProvider $self) {
            // The session is read on every call, so a replaced session is picked up. A null
            // session throws NullPointerException.
            return ($self.getCameraSession().getCameraSurface2());
        }

        /**
         * Get the camera manager
         */
        public static CameraManager getCameraManager(CameraSessionProvider $self) {
            return ($self.getCameraSession().getCameraManager());
        }

        /**
         * Get the capture session
         */
        public static CameraCaptureSession getCaptureSession(CameraSessionProvider $self) {
            return ($self.getCameraSession().getCameraSession2());
        }
    }

    /**
     * The accessors dereference this result without a null check.
     */
    public abstract Camera2Wrapper getCameraSession();
}

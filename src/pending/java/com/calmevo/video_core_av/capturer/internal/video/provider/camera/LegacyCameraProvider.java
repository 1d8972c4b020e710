package com.calmevo.video_core_av.capturer.internal.video.provider.camera;

import android.hardware.Camera;

/**
 * Wraps the legacy android.hardware.Camera API, which is deprecated since API 21 in favour of
 * camera2.
 */
public abstract interface LegacyCameraProvider {

    /**
     * Legacy camera accessor
     */
    public static abstract class LegacyCameraAccessors {
        /**
         * Get the legacy camera
         */
        public static Camera getLegacyCamera(LegacyCameraProvider $self) {
            // A null holder throws NullPointerException here.
            return ($self.getCameraHolder().getCamera2());
        }
    }

    public abstract Camera1Wrapper getCameraHolder();
}

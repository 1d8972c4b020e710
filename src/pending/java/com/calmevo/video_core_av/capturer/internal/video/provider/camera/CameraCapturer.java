package com.calmevo.video_core_av.capturer.internal.video.provider.camera;

import com.calmevo.video_core_av.capturer.video.provider.camera.FlashLightController;
import com.calmevo.video_core_av.capturer.video.provider.camera.ZoomController;

import org.webrtc.VideoCapturer;

/**
 * Use Companion.createCapturer to choose between the legacy and camera2 implementations.
 */
public interface CameraCapturer {

    /**
     * Camera capturer factory
     */
    public static final class Companion {
        /**
         * The Companion instance
         */
        static final Companion INSTANCE = new Companion();

        /**
         * The {@link CameraCapturer} factory: a legacy camera capturer when {@code legacy} is true
         */
        public final CameraCapturer createCapturer(boolean legacy) {
            // For this ternary to compile, both wrappers must be CameraCapturer. Each call builds
            // a new instance.
            return legacy ? new Camera1Wrapper() : new Camera2Wrapper();
        }

        /**
         * Private, so INSTANCE remains the only Companion.
         */
        private Companion() {
        }
    }

    /**
     * Set the selected camera capturer
     */
    public abstract void setCapturer(VideoCapturer value);

    /**
     * Select a camera by name
     */
    public abstract void selectCamera(String name);

    /**
     * Stop capturing
     */
    public abstract void stopCapture();

    /**
     * The camera zoom controller
     */
    public abstract ZoomController getZoomController();

    /**
     * The camera flash light controller
     */
    public abstract FlashLightController getFlashLightController();

    /**
     * Interface fields are implicitly public static final, so this is the public handle to the
     * package-private INSTANCE.
     */
    public static com.calmevo.video_core_av.capturer.internal.video.provider.camera.CameraCapturer.Companion Companion = com.calmevo.video_core_av.capturer.internal.video.provider.camera.CameraCapturer.Companion.INSTANCE;
}

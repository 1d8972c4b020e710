/*
 * Adapts a platform MediaProjection.Callback to abstract capture events, which subclasses
 * implement as three hooks. The projection's stop notification is forwarded to onCaptureStopped.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.screen;

import android.media.projection.MediaProjection;

public abstract class ScreenCaptureCallback {
    // Reports the end of the media projection as a stopped capture
    private final MediaProjection.Callback callback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            ScreenCaptureCallback.this.onCaptureStopped();
        }
    };

    /**
     * Returns the one instance created with this object, so every caller gets the same callback.
     */
    public final MediaProjection.Callback getCallback() {
        return this.callback;
    }

    public abstract void onCaptureStopped();

    public abstract void onCapturePaused();

    public abstract void onCaptureResumed();
}

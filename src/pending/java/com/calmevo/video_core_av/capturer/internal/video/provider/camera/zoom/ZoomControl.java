package com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom;

import kotlin.jvm.functions.Function2;

import android.util.Range;

/**
 * getRange returns a raw Range, so callers must cast its bounds.
 */
public interface ZoomControl {

    /**
     * The zoom range
     */
    public abstract Range getRange();

    /**
     * Set the camera zoom
     */
    public abstract void setZoom(float value, Function2 errorCallback);
}

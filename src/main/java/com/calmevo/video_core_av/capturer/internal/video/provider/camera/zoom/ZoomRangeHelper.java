/*
 * Abstract class declaring nothing but a public no-argument constructor.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera.zoom;

public abstract class ZoomRangeHelper {

    public ZoomRangeHelper() {
    }
}

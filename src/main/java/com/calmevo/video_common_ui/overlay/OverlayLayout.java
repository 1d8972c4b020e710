/*
 * Abstract class declaring nothing but a public no-argument constructor.
 */
package com.calmevo.video_common_ui.overlay;

public abstract class OverlayLayout {

    public OverlayLayout() {
    }
}

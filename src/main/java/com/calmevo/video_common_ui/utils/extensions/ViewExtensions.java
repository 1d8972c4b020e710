/*
 * Abstract class declaring nothing but a public no-argument constructor.
 */
package com.calmevo.video_common_ui.utils.extensions;

public abstract class ViewExtensions {

    public ViewExtensions() {
    }
}

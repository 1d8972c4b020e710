/*
 * Abstract class declaring nothing but a public no-argument constructor.
 */
package com.calmevo.video_common_ui.notification;

public abstract class ChannelSettings {

    public ChannelSettings() {
    }
}

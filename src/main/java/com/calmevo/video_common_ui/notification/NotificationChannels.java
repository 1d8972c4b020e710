/*
 * Abstract class with a static createChannels method that has no statements, plus a constructor.
 */
package com.calmevo.video_common_ui.notification;

public abstract class NotificationChannels {

    public static void createChannels() {
    }

    public NotificationChannels() {
    }
}

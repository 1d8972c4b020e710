/*
 * Abstract class with a static reset method that has no statements, plus a constructor.
 */
package com.calmevo.video_common_ui.notification;

public abstract class NotificationPriorities {

    public static void reset() {
    }

    public NotificationPriorities() {
    }
}

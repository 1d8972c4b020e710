/*
 * Supplies a static factory that returns a fresh Notification.Builder bound to the given context
 * and channel id; no state is kept.
 */
package com.calmevo.video_common_ui.notification;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {

    public NotificationBuilders() {
    }

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}

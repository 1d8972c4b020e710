/*
 * Supplies a static factory that returns a fresh Notification.Action.Builder from an icon, title
 * and pending intent; the class keeps no state.
 */
package com.calmevo.video_common_ui.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public abstract class ActionBuilders {

    public ActionBuilders() {
    }

    public static Notification.Action.Builder newActionBuilder(Icon icon, CharSequence title, PendingIntent intent) {
        return new Notification.Action.Builder(icon, title, intent);
    }
}

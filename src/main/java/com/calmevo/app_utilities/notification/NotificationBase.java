/*
 * Declares an empty abstract class that can only be subclassed, never instantiated.
 */
package com.calmevo.app_utilities.notification;

public abstract class NotificationBase {
}

/*
 * Abstract class with no members; it declares no state or behavior.
 */
package com.calmevo.video_utils.network_observer;

public abstract class NetworkStateObserver {
}

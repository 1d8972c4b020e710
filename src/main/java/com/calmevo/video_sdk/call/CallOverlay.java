/*
 * Abstract class with no members, holding no state or behavior.
 */
package com.calmevo.video_sdk.call;

public abstract class CallOverlay {
}

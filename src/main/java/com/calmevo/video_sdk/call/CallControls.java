/*
 * Abstract class with no members; it declares no state or behavior.
 */
package com.calmevo.video_sdk.call;

public abstract class CallControls {

}

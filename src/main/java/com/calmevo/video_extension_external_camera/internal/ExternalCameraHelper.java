/*
 * Abstract class with no members; it declares no state or behavior.
 */
package com.calmevo.video_extension_external_camera.internal;

public abstract class ExternalCameraHelper {

}

/*
 * Abstract class with no members, holding no state or behavior.
 */
package com.calmevo.video_extension_external_camera;

public abstract class ExternalCameraExtension {

}

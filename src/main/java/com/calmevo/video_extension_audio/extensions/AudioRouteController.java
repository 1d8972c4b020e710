/*
 * Abstract class with no members, so it adds no state or behavior.
 */
package com.calmevo.video_extension_audio.extensions;

public abstract class AudioRouteController {

}

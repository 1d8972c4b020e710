/*
 * Abstract class with no members; it declares no state or behavior.
 */
package com.calmevo.video_extension_audio.extensions;

public abstract class AudioFocusManager {

}

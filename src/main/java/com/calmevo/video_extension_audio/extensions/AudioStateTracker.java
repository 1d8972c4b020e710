/*
 * Abstract class with no members, holding no state or behavior.
 */
package com.calmevo.video_extension_audio.extensions;

public abstract class AudioStateTracker {

}

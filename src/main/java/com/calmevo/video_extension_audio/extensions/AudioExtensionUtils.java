/*
 * Abstract holder of a static init method whose body does nothing.
 */
package com.calmevo.video_extension_audio.extensions;

public abstract class AudioExtensionUtils {

    public static void init() {
    }

}

/*
 * Gives internal code the system AudioManager, looked up from the retained context.
 */
package com.privator.android_audiosession.utils

import android.content.Context
import android.media.AudioManager
import com.calmevo.video_utils.ContextRetainer

/**
 * Access to the system [AudioManager]
 */
internal object AudioManagerUtils {

    /**
     * Fetched on every read, not cached.
     */
    val audioManager: AudioManager
        get() = ContextRetainer.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}

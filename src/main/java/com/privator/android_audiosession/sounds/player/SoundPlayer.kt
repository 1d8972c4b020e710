package com.privator.android_audiosession.sounds.player

/**
 * Plays a call sound
 */
interface SoundPlayer {

    fun isPlaying(): Boolean

    fun start()

    /**
     * Stops the sound
     *
     * @param onStopped invoked once the sound has stopped
     * @param instantly true to cut a sound that plays once instead of letting it end
     */
    fun stop(onStopped: (() -> Unit)? = null, instantly: Boolean? = null)
}

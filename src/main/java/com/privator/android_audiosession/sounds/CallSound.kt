/*
 * Picks and plays the sound for each call phase, and keeps only one SoundPlayer active at a time
 * through the companion object. Each subclass object supplies its player through getSoundPlayer.
 * The fixed phases build a MediaPlayer from a raw resource once, while Ringing loads the device's
 * default ringtone. Starting a phase makes its player the current one, and that stops whatever was
 * current before. The companion then forwards isPlaying, start and stop to that current player.
 */
package com.privator.android_audiosession.sounds

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import androidx.annotation.RawRes
import com.privator.android_audiosession.R
import com.privator.android_audiosession.sounds.player.MediaSoundPLayer
import com.privator.android_audiosession.sounds.player.RingtoneSoundPlayer
import com.privator.android_audiosession.sounds.player.SoundPlayer
import com.privator.android_audiosession.utils.VibratorUtils
import com.calmevo.video_utils.ContextRetainer

internal sealed class CallSound private constructor() : SoundPlayer {

    companion object : SoundPlayer {
        val currentSoundPlayer get() = internalCurrentSoundPlayer
        /**
         * The setter returns early when the value is unchanged, so starting Dialing twice neither
         * stops nor replaces its player. Otherwise it stops the previous player before storing the
         * new one. For example, starting Connecting after Dialing stops the dial tone first.
         */
        protected var internalCurrentSoundPlayer: SoundPlayer? = null
            set(value) {
                if (field == value) return
                field?.stop()
                field = value
            }

        override fun isPlaying(): Boolean = currentSoundPlayer?.isPlaying() ?: false

        override fun start() { currentSoundPlayer?.start() }

        override fun stop(onStopped: (() -> Unit)?, instantly: Boolean?) {
            // When no player is current, onStopped still runs at once, so a caller waiting on the
            // callback is always answered.
            currentSoundPlayer?.stop(onStopped, instantly) ?: onStopped?.invoke()
        }
    }

    /** Dialing sound with always the same configuration */
    object Dialing : CallSound() {
        /**
         * The lazy delegate builds the MediaPlayer on first access and reuses it for the lifetime
         * of the object.
         */
        private val player: SoundPlayer by lazy {
            MediaSoundPLayer(createMediaPlayer(R.raw.calmevo_audio_dial_tone), loop = true)
        }
        override fun getSoundPlayer(): SoundPlayer = player
    }

    /** Ringing sound with customized user preference */
    object Ringing : CallSound() {
        private var soundPlayer: SoundPlayer? = null
        private fun getNewSoundPlayer() = RingtoneSoundPlayer(ringtone, VibratorUtils.VibrationMode.Indeterminate)
        /**
         * runCatching turns any exception from RingtoneManager into null. A missing default URI
         * also yields null, and that null ringtone is passed on to RingtoneSoundPlayer.
         */
        private val ringtone: Ringtone?
            get() = runCatching {
                if (ringtoneUri == null) null else RingtoneManager.getRingtone(ContextRetainer.context, ringtoneUri)
            }.getOrNull()
        private val ringtoneUri: Uri?
            get() = runCatching {
                RingtoneManager.getActualDefaultRingtoneUri(ContextRetainer.context, RingtoneManager.TYPE_RINGTONE)
            }.getOrNull()

        /**
         * The cached player is reused only while it reports playing. Otherwise the old one is
         * stopped and a fresh player is built. Because the default ringtone URI is read again each
         * time, a changed device setting takes effect on the next ring.
         */
        override fun getSoundPlayer(): SoundPlayer {
            if (soundPlayer != null && soundPlayer?.isPlaying() == true) return soundPlayer!!
            soundPlayer?.stop()
            return getNewSoundPlayer().apply { soundPlayer = this}
        }

        /**
         * Replaces or clears the cached player. The next getSoundPlayer call keeps it only if it
         * is playing.
         */
        fun setSoundPlayer(player: SoundPlayer?) {
            soundPlayer = player
        }
    }

    /** Connecting sound with always the same configuration  */
    object Connecting : CallSound() {

        private val player: MediaSoundPLayer by lazy {
            MediaSoundPLayer(createMediaPlayer(R.raw.calmevo_audio_call_connection), true)
        }

        override fun getSoundPlayer(): MediaSoundPLayer = player
    }

    /** Ended sound with always the same configuration  */
    object Ended : CallSound() {
        private val player: MediaSoundPLayer by lazy {
            // Ended and Error pass no loop argument and vibrate once.
            MediaSoundPLayer(createMediaPlayer(R.raw.calmevo_audio_call_ended), vibrationMode = VibratorUtils.VibrationMode.Single)
        }

        override fun getSoundPlayer(): MediaSoundPLayer = player
    }

    /** Error sound with always the same configuration */
    object Error : CallSound() {
        private val player: MediaSoundPLayer by lazy {
            MediaSoundPLayer(createMediaPlayer(R.raw.calmevo_audio_call_error), vibrationMode = VibratorUtils.VibrationMode.Single)
        }

        override fun getSoundPlayer(): MediaSoundPLayer = player
    }

    /** Reconnecting sound with always the same configuration */
    object Reconnecting : CallSound() {

        private val player: MediaSoundPLayer by lazy {
            MediaSoundPLayer(createMediaPlayer(R.raw.calmevo_audio_reconnect), loop = true)
        }

        override fun getSoundPlayer(): MediaSoundPLayer = player
    }

    /**
     * Create a media player from raw resource
     *
     * @param res the resource file to play
     * @return the [MediaPlayer]
     */
    protected fun createMediaPlayer(@RawRes res: Int): MediaPlayer = MediaPlayer.create(
        ContextRetainer.context,
        res,
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        AudioManager.AUDIO_SESSION_ID_GENERATE
    )

    /**
     * Get the customized [SoundPlayer] implementation
     *
     * @return [SoundPlayer]
     */
    abstract fun getSoundPlayer(): SoundPlayer?

    override fun isPlaying(): Boolean = getSoundPlayer()?.isPlaying() ?: false

    override fun start() {
        // The assignment must come before start, because the setter stops the previously current
        // player so that two phase sounds never overlap.
        internalCurrentSoundPlayer = getSoundPlayer()
        internalCurrentSoundPlayer?.start()
    }

    /**
     * This stops this phase's own player but leaves internalCurrentSoundPlayer pointing at it, so
     * the companion may still report that player as current.
     */
    override fun stop(onStopped: (() -> Unit)?, instantly: Boolean?) {
        getSoundPlayer()?.apply {
            stop(onStopped, instantly)
        }
    }
}

package com.privator.android_audiosession.sounds.player

import android.media.MediaPlayer
import com.privator.android_audiosession.utils.VibratorUtils

/**
 * Plays a sound through a [MediaPlayer], which is kept and replayed from the start on each start.
 *
 * @param mediaPlayer the prepared player
 * @param loop whether the sound repeats until it is stopped
 * @param vibrationMode the vibration that goes with the sound
 */
internal class MediaSoundPLayer(
    private val mediaPlayer: MediaPlayer,
    private val loop: Boolean = false,
    private val vibrationMode: VibratorUtils.VibrationMode = VibratorUtils.VibrationMode.Never
) : SoundPlayer {

    override fun isPlaying(): Boolean = mediaPlayer.isPlaying

    override fun start() {
        mediaPlayer.setOnCompletionListener(null)
        mediaPlayer.isLooping = loop
        mediaPlayer.seekTo(0)
        mediaPlayer.start()
        VibratorUtils.executeVibration(vibrationMode)
    }

    /**
     * A sound that plays once is let end unless [instantly] is true; a looping one stops at once.
     */
    override fun stop(onStopped: (() -> Unit)?, instantly: Boolean?) {
        if (mediaPlayer.isPlaying && !loop && instantly != true) {
            mediaPlayer.setOnCompletionListener {
                VibratorUtils.cancelVibration()
                onStopped?.invoke()
            }
            return
        }
        if (mediaPlayer.isPlaying) mediaPlayer.pause()
        VibratorUtils.cancelVibration()
        onStopped?.invoke()
    }
}

package com.privator.android_audiosession.sounds.player

import android.media.Ringtone
import com.privator.android_audiosession.utils.VibratorUtils

/**
 * Plays a system [Ringtone]
 *
 * @param ringtone the ringtone, null when the device has none
 * @param vibrationMode the vibration that goes with the ringtone
 */
internal class RingtoneSoundPlayer(
    private val ringtone: Ringtone?,
    private val vibrationMode: VibratorUtils.VibrationMode
) : SoundPlayer {

    override fun isPlaying(): Boolean = ringtone?.isPlaying ?: false

    override fun start() {
        ringtone?.play()
        VibratorUtils.executeVibration(vibrationMode)
    }

    override fun stop(onStopped: (() -> Unit)?, instantly: Boolean?) {
        ringtone?.stop()
        VibratorUtils.cancelVibration()
        onStopped?.invoke()
    }
}

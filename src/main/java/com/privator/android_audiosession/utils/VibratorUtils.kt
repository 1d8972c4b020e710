/*
 * Drives device vibration according to a VibrationMode. executeVibration picks the action: Never
 * cancels, Indeterminate starts a repeating waveform, and Single plays one short pulse. Both
 * vibrating paths do nothing when the device has no vibrator or the ringer mode is silent. The
 * vibrator is resolved lazily, through VibratorManager on API 31 and later and through the older
 * vibrator service otherwise.
 */
package com.privator.android_audiosession.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.FieldProperty

internal object VibratorUtils {

    private const val vibrationAmplitude = 255
    private const val zeroSecDuration = 0L
    private const val oneSecDuration = 1000L
    private const val zeroVibrationAmplitude = 0

    internal sealed class VibrationMode {
        object Indeterminate : VibrationMode()
        object Never : VibrationMode()
        object Single : VibrationMode()
    }

    /**
     * Pattern timings in milliseconds: wait 0, vibrate 1000, pause 1000, paired index by index
     * with amplitudes 0, 255, 0, where 255 is the maximum amplitude.
     */
    private var vibratePattern: LongArray by FieldProperty { longArrayOf(zeroSecDuration, oneSecDuration, oneSecDuration) }
    private var vibrateAmplitudes: IntArray by FieldProperty { intArrayOf(zeroVibrationAmplitude, vibrationAmplitude, zeroVibrationAmplitude) }

    private val vibrator: Vibrator by lazy {
        return@lazy if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = ContextRetainer.context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else ContextRetainer.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    private fun canVibrate(): Boolean {
        // Only silent mode blocks vibration; vibrate and normal ringer modes both allow it.
        return AudioManagerUtils.audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT
    }

    private fun indeterminateVibrate() {
        if (!vibrator.hasVibrator() || !canVibrate()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // repeat from index 1 of the pattern until cancelled
            val vibrationEffect = VibrationEffect.createWaveform(vibratePattern, vibrateAmplitudes, 1)
            // The ringtone usage attributes tag the vibration as a ringtone.
            val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            vibrator.vibrate(vibrationEffect, attrs)
        } else {
            // This legacy path uses only the pattern timings and ignores the amplitudes; it
            // repeats from index 1 in the same way.
            @Suppress("deprecation")
            vibrator.vibrate(vibratePattern, 1)
        }
    }

    private fun playSingleVibration() {
        // The pulse length is the platform's short animation time in milliseconds.
        val duration = ContextRetainer.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        if (!vibrator.hasVibrator() || !canVibrate()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        else @Suppress("DEPRECATION") vibrator.vibrate(duration)
    }

    /**
     * Stops whichever vibration is running; an Indeterminate vibration continues until this is
     * called or executeVibration receives Never.
     */
    fun cancelVibration() {
        vibrator.cancel()
    }

    fun executeVibration(vibrationMode: VibrationMode) {
        if (vibrationMode == VibrationMode.Never) vibrator.cancel()
        else if (vibrationMode == VibrationMode.Indeterminate) indeterminateVibrate()
        else if (vibrationMode == VibrationMode.Single) playSingleVibration()
    }
}

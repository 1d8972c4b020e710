package com.calmevo.video_utils.audio

import android.content.Context
import android.media.AudioManager
import android.os.Build

/**
 * A manager for the call audio
 *
 * @param context   The context
 */
class CallAudioManager(context: Context) {

    /**
     * The cast is unchecked, so a non-AudioManager result would throw here at construction.
     */
    private val manager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * The min volume of the current audio mode
     */
    val minVolume: Int

    /**
     * This is read once from the Bluetooth SCO state at construction. Unlike the max and current
     * volume, it is not re-read if SCO toggles later.
     */
    init {
        minVolume = if (!manager.isBluetoothScoOn)
            // getStreamMinVolume needs API 28, so older releases assume 1, and SCO always allows
            // 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL)
            else 1
        else 0
    }


    /**
     * The max volume of the current audio mode
     */
    fun getMaxVolume(): Int = manager.getStreamMaxVolume(
        if (manager.isBluetoothScoOn) AudioManager.STREAM_BLUETOOTH_SCO else AudioManager.STREAM_VOICE_CALL
    )

    /**
     * The current volume of current audio mode
     */
    fun getCurrentVolume(): Int = manager.getStreamVolume(
        if (manager.isBluetoothScoOn) AudioManager.STREAM_BLUETOOTH_SCO else AudioManager.STREAM_VOICE_CALL
    )

    /**
     * Set the volume for the current audio mode. If the volume is greater than the max volume or
     * less than the min volume, it does not set the volume
     */
    fun setVolume(volume: Int) {
        // Values out of range are dropped rather than clamped.
        if (volume < minVolume || volume > getMaxVolume()) return
        manager.setStreamVolume(
            if (manager.isBluetoothScoOn) AudioManager.STREAM_BLUETOOTH_SCO else AudioManager.STREAM_VOICE_CALL,
            volume,
            AudioManager.FLAG_SHOW_UI
        )
    }
}

/*
 * Reports Bluetooth SCO audio connecting and disconnecting to the listener, from the system SCO
 * state broadcast that enable registers and disable removes.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.core.content.ContextCompat
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener

/**
 * Tells the listener when Bluetooth SCO audio connects or disconnects
 */
class SCOAudioStateBroadcastReceiver(private val listener: OnSCOAudioStateUpdateListener) : BroadcastReceiver() {

    fun enable(context: Context) {
        ContextCompat.registerReceiver(context, this, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED), ContextCompat.RECEIVER_EXPORTED)
    }

    fun disable(context: Context) {
        // Swallows the exception unregisterReceiver throws for a receiver that is not registered.
        runCatching { context.unregisterReceiver(this) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as SCO_AUDIO_STATE_ERROR. That value and the connecting state
        // match no branch, so only connected and disconnected are forwarded.
        when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> listener.onScoAudioConnected()
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> listener.onScoAudioDisconnected()
        }
    }
}

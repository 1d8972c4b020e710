/*
 * Turns the system broadcast of the Bluetooth adapter state into on and off calls on the listener,
 * for as long as the receiver is between enable and disable.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHardwareStateListener

/**
 * Tells the listener when the Bluetooth adapter is turned on or off
 */
class BluetoothHardwareStateReceiver(private val listener: OnBluetoothHardwareStateListener) : BroadcastReceiver() {

    fun enable(context: Context) {
        ContextCompat.registerReceiver(context, this, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
    }

    fun disable(context: Context) {
        // Swallows the exception unregisterReceiver throws when the receiver is not registered.
        runCatching { context.unregisterReceiver(this) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the state extra reads as ERROR and matches neither branch, as do the
        // turning-on and turning-off states, so only the final on and off states reach the
        // listener.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> listener.onBluetoothHardwareTurnedOn()
            BluetoothAdapter.STATE_OFF -> listener.onBluetoothHardwareTurnedOff()
        }
    }
}

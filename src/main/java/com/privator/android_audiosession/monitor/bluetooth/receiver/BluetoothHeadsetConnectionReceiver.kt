/*
 * Listens through one receiver to the headset profile's connection-state and active-device
 * broadcasts and routes each one to the matching listener call. enable registers both actions
 * together and disable unregisters them. Both actions need the device extra.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener

/**
 * Tells the listener when a Bluetooth headset connects, disconnects or becomes the active one
 */
class BluetoothHeadsetConnectionReceiver(private val listener: OnBluetoothHeadsetConnectionListener) : BroadcastReceiver() {

    companion object {
        /**
         * BluetoothHeadset.ACTION_ACTIVE_DEVICE_CHANGED, hidden from the public API
         */
        const val ACTION_ACTIVE_DEVICE_CHANGED = "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED"
    }

    fun enable(context: Context) {
        // Both actions share one filter, so a single registration and a single unregistration
        // cover them.
        val filter = IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).apply { addAction(ACTION_ACTIVE_DEVICE_CHANGED) }
        ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    fun disable(context: Context) {
        // Swallows the exception unregisterReceiver throws when the receiver is not registered.
        runCatching { context.unregisterReceiver(this) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Either broadcast without a device is ignored.
        val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
        // An active-device change is forwarded without reading any state extra.
        if (intent.action == ACTION_ACTIVE_DEVICE_CHANGED) {
            listener.onBluetoothDeviceBecameActive(device)
            return
        }
        // A missing state extra defaults to disconnected and is reported as a disconnection. The
        // connecting and disconnecting states match no branch and are dropped.
        when (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
            BluetoothProfile.STATE_CONNECTED -> listener.onBluetoothDeviceConnected(device)
            BluetoothProfile.STATE_DISCONNECTED -> listener.onBluetoothDeviceDisconnected(device)
        }
    }
}

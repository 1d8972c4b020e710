/*
 * Receives the system broadcast carrying a Bluetooth device's battery level and passes the device
 * and the level to the listener. enable registers the receiver and disable unregisters it.
 * onReceive drops any broadcast that lacks the device or a known level.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothDeviceBatteryLevelChangedListener

/**
 * Tells the listener the battery level a Bluetooth device reports
 */
class BluetoothDeviceBatteryLevelReceiver(private val listener: OnBluetoothDeviceBatteryLevelChangedListener) : BroadcastReceiver() {

    companion object {
        /**
         * BluetoothDevice.ACTION_BATTERY_LEVEL_CHANGED and EXTRA_BATTERY_LEVEL, hidden from the public API
         */
        const val ACTION_BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"
        const val EXTRA_BATTERY_LEVEL = "android.bluetooth.device.extra.BATTERY_LEVEL"
    }

    fun enable(context: Context) {
        // Registered as exported, with a filter for this one action only.
        ContextCompat.registerReceiver(context, this, IntentFilter(ACTION_BATTERY_LEVEL_CHANGED), ContextCompat.RECEIVER_EXPORTED)
    }

    fun disable(context: Context) {
        // unregisterReceiver throws for a receiver that is not registered, and runCatching
        // swallows that, so calling disable before enable or twice does nothing.
        runCatching { context.unregisterReceiver(this) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
        // -1 means the level is unknown
        val level = intent.getIntExtra(EXTRA_BATTERY_LEVEL, -1)
        // A missing extra also reads as -1, so the listener only ever receives known levels.
        if (level == -1) return
        listener.onBatteryLevelChanged(device, level)
    }
}

package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

import android.bluetooth.BluetoothDevice

/**
 * Listener of the battery level reported by a Bluetooth device
 */
interface OnBluetoothDeviceBatteryLevelChangedListener {

    fun onBatteryLevelChanged(bluetoothDevice: BluetoothDevice, level: Int)
}

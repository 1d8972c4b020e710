package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

import android.bluetooth.BluetoothHeadset

/**
 * Listener of a request for the Bluetooth headset profile proxy
 */
interface BluetoothHeadsetProfileProviderRequestListener {

    fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset)

    fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset)

    fun onBluetoothHeadsetProfileUnavailable()
}

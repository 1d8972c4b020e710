package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

import android.bluetooth.BluetoothDevice

/**
 * Listener of Bluetooth headsets connecting, disconnecting or becoming the active one
 */
interface OnBluetoothHeadsetConnectionListener {

    fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice)

    fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice)

    fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice)
}

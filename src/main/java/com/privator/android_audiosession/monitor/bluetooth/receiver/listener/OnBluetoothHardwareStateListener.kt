package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

/**
 * Listener of the Bluetooth adapter being turned on or off
 */
interface OnBluetoothHardwareStateListener {

    fun onBluetoothHardwareTurnedOn()

    fun onBluetoothHardwareTurnedOff()
}

/*
 * Sorts Bluetooth devices by the last-connection timestamp that BluetoothUUIDUtils stored, most
 * recent first. Each comparison reads both timestamps again from SharedPreferences. A device with
 * no saved timestamp reads as 0 and so sorts after any device that has one.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.session.AudioCallSession
import java.util.Comparator

/**
 * This comparator compares bluetooth devices based on the the last valid connection timestamp available in the [android.content.SharedPreferences].
 *
 * @param applicationContext The application context.
 *
 */
class LastConnectionBluetoothDeviceComparator(private val applicationContext: Context) : Comparator<BluetoothDevice> {

    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        AudioCallSession.instance.logger?.verbose(2, message = "LastConnectionBluetoothDeviceComparator.compare | comparing bluetooth device for sorting ${a.aliasOrName} | ${b.aliasOrName}...")
        val aTimestamp = BluetoothUUIDUtils.getLastConnectionForBluetoothDevice(
            applicationContext, a
        )
        val bTimestamp = BluetoothUUIDUtils.getLastConnectionForBluetoothDevice(
            applicationContext, b
        )
        // Descending order: a at 2000 and b at 1500 gives -1, so a comes first. Equal values,
        // including two unsaved devices, give 0.
        return when {
            aTimestamp > bTimestamp -> -1
            aTimestamp < bTimestamp -> 1
            else -> 0
        }
    }
}

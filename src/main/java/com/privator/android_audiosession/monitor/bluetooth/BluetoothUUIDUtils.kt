package com.privator.android_audiosession.monitor.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.session.AudioCallSession
import java.util.UUID

/** This singleton contains methods to retrieve and save the UUID and the last valid connection timestamp for a bluetooth device */
object BluetoothUUIDUtils {
    /**
     * Saves the UUID of a valid connection for a bluetooth device in the [android.content.SharedPreferences].
     * @param applicationContext The application context.
     * @param bluetoothDevice The bluetooth device.
     * @param uuid The uuid of the service to connect to the device with given uuid.
     */
    @SuppressLint("ApplySharedPref")
    fun saveUuidForBluetoothDevice(
        applicationContext: Context,
        bluetoothDevice: BluetoothDevice,
        uuid: UUID
    ) {
        // commit() writes synchronously, so the UUID is stored when this returns. The key is the
        // device address plus "_uuid", in a private preferences file named after this class.
        AudioCallSession.instance.logger?.info(2, message = "BluetoothUUIDUtils.saveUuidForBluetoothDevice | saving valid UUID $uuid for device ${bluetoothDevice.aliasOrName} ...")
        applicationContext.getSharedPreferences(BluetoothUUIDUtils::class.java.name, Context.MODE_PRIVATE)
            .edit().putString(bluetoothDevice.address + "_uuid", uuid.toString()).commit()
    }

    /**
     * Retrieves the last valid UUID for a bluetooth device.
     * @param applicationContext The application context.
     * @param bluetoothDevice The bluetooth device.
     * @return The uuid of the service to connect to the device with given uuid, or null if there is no uuid available in the shared prefereces.
     */
    fun getUuidForBluetoothDevice(applicationContext: Context, bluetoothDevice: BluetoothDevice): String? {
        // Returns the stored string unparsed, so callers must convert it to a UUID themselves.
        AudioCallSession.instance.logger?.info(2, message = "BluetoothUUIDUtils.getUuidForBluetoothDevice | retrieving last valid connection uuid for device ${bluetoothDevice.aliasOrName} ...")
        return applicationContext.getSharedPreferences(BluetoothUUIDUtils::class.java.name, Context.MODE_PRIVATE)
            .getString(bluetoothDevice.address + "_uuid",null)
    }

    /**
     * Retrieves the last valid connection timestamp for a bluetooth device.
     * @param applicationContext The application context.
     * @param bluetoothDevice The bluetooth device.
     * @return The last valid connection timestamp expressed as [Long] or 0 if there is no timestamp available in the shared prefereces.
     */
    fun getLastConnectionForBluetoothDevice(applicationContext: Context, bluetoothDevice: BluetoothDevice): Long {
        // 0 means no successful connection was saved, which sorts the device last in
        // LastConnectionBluetoothDeviceComparator.
        AudioCallSession.instance.logger?.info(2, message = "BluetoothUUIDUtils.getLastConnectionForBluetoothDevice | retrieving last valid connection timestamp for device ${bluetoothDevice.aliasOrName} ...")
        return applicationContext.getSharedPreferences(BluetoothUUIDUtils::class.java.name, Context.MODE_PRIVATE)
            .getLong(bluetoothDevice.address + "_last_connection", 0)
    }

    /**
     * Saves the last succesfull connection timestamp for a bluetooth device in the [android.content.SharedPreferences].
     * @param applicationContext The application context.
     * @param bluetoothDevice The bluetooth device.
     */
    @SuppressLint("ApplySharedPref")
    fun saveLastConnectionForBluetoothDevice(applicationContext: Context, bluetoothDevice: BluetoothDevice) {
        // Wall-clock milliseconds, so a change of system time can reorder devices.
        val now = System.currentTimeMillis()
        AudioCallSession.instance.logger?.info(2, message = "BluetoothUUIDUtils.saveLastConnectionForBluetoothDevice | saving last uuid valid connection timestamp $now for device ${bluetoothDevice.aliasOrName} ...")
        // Uses the same file as the UUID, under the device address plus "_last_connection";
        // commit() blocks until the value is written.
        applicationContext.getSharedPreferences(BluetoothUUIDUtils::class.java.name, Context.MODE_PRIVATE)
            .edit().putLong(bluetoothDevice.address + "_last_connection", now).commit()
    }
}

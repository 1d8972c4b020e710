package com.privator.android_audiosession.extensions

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.Bluetooth.BluetoothConnectionStatus
import com.privator.android_audiosession.monitor.bluetooth.BluetoothSocketConnector
import com.privator.android_audiosession.monitor.bluetooth.BluetoothUUIDUtils
import com.privator.android_audiosession.session.AudioCallSession
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.extensions.hasPermission
import java.util.Locale
import java.util.UUID

internal const val BLUETOOTH_UUID_HSP = "00001108-0000-1000-8000-00805F9B34FB"

internal const val BLUETOOTH_UUID_HSP_AG = "00001112-0000-1000-8000-00805F9B34FB"

internal const val BLUETOOTH_UUID_HFP = "0000111E-0000-1000-8000-00805F9B34FB"

internal const val BLUETOOTH_UUID_HFP_AG = "0000111F-0000-1000-8000-00805F9B34FB"

internal val AIRPODS_UUIDS = listOf(ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"), ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74"))

/**
 * Resolved on first use, so ContextRetainer.context must be set before any Bluetooth extension
 * runs.
 */
internal val bluetoothManager by lazy { ContextRetainer.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }

internal val ParcelUuid.isHeadsetProfile: Boolean
    get() = uuid.toString().uppercase(Locale.ROOT).let {
        it == BLUETOOTH_UUID_HSP || it == BLUETOOTH_UUID_HSP_AG || it == BLUETOOTH_UUID_HFP || it == BLUETOOTH_UUID_HFP_AG
    }

/**
 * Maps device address to its last non-empty alias.
 */
internal val aliases = HashMap<String, String>()

/**
 * Check if the hidden connect API is available on this headset
 */
internal fun BluetoothHeadset.canConnectBluetoothDevice(): Boolean = javaClass.declaredMethods.any { it.name == "connect" }

/**
 * Check if the hidden getActiveDevice API is available on this headset
 */
internal fun BluetoothHeadset.canGetActiveDevice(): Boolean = javaClass.declaredMethods.any { it.name == "getActiveDevice" }

@SuppressLint("MissingPermission")
internal fun BluetoothAdapter.getProfileConnectionStateCompat(): Int {
    // BLUETOOTH_CONNECT is checked only when both the running SDK and the target SDK are S or
    // above. Otherwise it is not required and is assumed granted.
    val bluetoothConnectPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextRetainer.context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.S) ContextRetainer.context.hasPermission(Manifest.permission.BLUETOOTH_CONNECT) else true
    // A disabled adapter or a missing permission reports DISCONNECTED without querying the
    // profile.
    return if (isEnabled && bluetoothConnectPermission) getProfileConnectionState(BluetoothProfile.HEADSET) else BluetoothProfile.STATE_DISCONNECTED
}


/**
 * Check if a generic bluetooth headset is connected
 */
@SuppressLint("MissingPermission")
internal fun hasGenericBluetoothConnected(): Boolean {
    // No adapter means no Bluetooth support, reported as not connected.
    val bluetoothAdapter = bluetoothManager.adapter ?: return false
    return bluetoothAdapter.getProfileConnectionStateCompat() == BluetoothProfile.STATE_CONNECTED
}

internal val BluetoothDevice.batteryLevel: Int?
    @SuppressLint("MissingPermission")
    get() = runCatching {
        // With no getBatteryLevel method, the null result fails the cast to Int and runCatching
        // turns it into null.
        val batteryLevel = javaClass.declaredMethods.firstOrNull { it.name == "getBatteryLevel" }?.run {
            isAccessible = true
            invoke(this@batteryLevel)
        } as Int
        if (batteryLevel == -1) AudioCallSession.getInstance().logger?.warn(2, message = "BluetoothDevice.getBatteryLevel | unable to retrieve battery level for device: $address...")
        // -1 means the level is unknown and is mapped to null.
        if (batteryLevel == -1) null else batteryLevel
    }.getOrNull()

/**
 * Connect to bluetooth device if not connected already.
 */
@SuppressLint("MissingPermission")
internal fun BluetoothHeadset.connectBluetoothDevice(bluetoothDevice: BluetoothDevice): Boolean {
    // Already connected devices return true without touching the hidden API.
    if (connectedDevices.contains(bluetoothDevice)) {
        AudioCallSession.getInstance().logger?.info(2, message = "BluetoothHeadset.connectBluetoothDevice | bluetooth headset already connected ${bluetoothDevice.aliasOrName}...")
        return true
    }

    AudioCallSession.getInstance().logger?.info(2, message = "BluetoothHeadset.connectBluetoothDevice | connecting bluetooth headset ${bluetoothDevice.aliasOrName}...")

    // Without the hidden connect method, connecting is reported as failed.
    if (!canConnectBluetoothDevice()) return false

    // A missing method, a failed invoke or a non-Boolean result all yield false.
    return runCatching {
        javaClass.declaredMethods.firstOrNull { it.name == "connect" }?.run {
            isAccessible = true
            invoke(this@connectBluetoothDevice, bluetoothDevice)
        } as Boolean
    }.getOrDefault(false)
}

/**
 * Check if the given device is the active one among the connected
 * @param bluetoothDevice the device to check
 * @return true if it is the active one, false otherwise
 */
internal fun BluetoothHeadset.isDeviceActive(bluetoothDevice: BluetoothDevice): Boolean {
    // Without the active-device API every device counts as active.
    if (!canGetActiveDevice()) return true
    return getActiveDevice() == bluetoothDevice
}

/**
 * Get currently active device
 */
@SuppressLint("MissingPermission")
internal fun BluetoothHeadset.getActiveDevice(): BluetoothDevice? {
    AudioCallSession.getInstance().logger?.info(2, message = "BluetoothHeadset.getActiveDevice | retrieving currently active bluetooth device...")

    // A missing method or a null result fails the cast and yields null.
    return runCatching {
        javaClass.declaredMethods.firstOrNull { it.name == "getActiveDevice" }?.run {
            isAccessible = true
            invoke(this@getActiveDevice)
        } as BluetoothDevice
    }.getOrNull()
}

/**
 * Set currently active device
 */
@SuppressLint("MissingPermission")
internal fun BluetoothHeadset.setActiveDevice(bluetoothDevice: BluetoothDevice): Boolean {
    val method = javaClass.declaredMethods.firstOrNull { it.name == "setActiveDevice" }

    if (method == null) {
        AudioCallSession.getInstance().logger?.warn(2, message = "BluetoothHeadset.setActiveDevice | missing API on this device...")
        // A missing API counts as success, so callers go on as if the device were activated.
        return true
    }

    AudioCallSession.getInstance().logger?.info(2, message = "BluetoothHeadset.setActiveDevice | activating device ${bluetoothDevice.aliasOrName}...")

    return runCatching {
        method.run {
            isAccessible = true
            invoke(this@setActiveDevice, bluetoothDevice) as Boolean
        }
    }.getOrDefault(false)
}

@Suppress("DEPRECATION")
@get:SuppressLint("MissingPermission")
internal val BluetoothDevice.aliasOrName: String
    get() {
        AudioCallSession.getInstance().logger?.info(2, message = "BluetoothHeadset.getAliasOrName | retrieving alias or name for device $address...")

        // Cached by address for the life of the process. Only non-empty aliases are cached, so a
        // name fallback is looked up again on every call.
        if (aliases.containsKey(address)) return aliases[address]!!
        var alias = runCatching {
            javaClass.declaredMethods.firstOrNull { it.name == "getAliasName" }?.run {
                isAccessible = true
                invoke(this@aliasOrName)
            } as String
        }.getOrNull()

        if (!alias.isNullOrEmpty()) aliases[address] = alias

        // Falls back to the system name, then to an empty string when both are null.
        alias = alias ?: name
        return alias ?: ""
    }

/**
 * Check if the device is airpods
 */
@SuppressLint("MissingPermission")
internal fun BluetoothDevice.isAirpods(): Boolean = uuids?.any { it in AIRPODS_UUIDS } ?: false

/**
 * Get the bluetooth connection status and checks if the device is nearby
 */
@SuppressLint("MissingPermission")
internal fun BluetoothHeadset.getBluetoothConnectionStatus(bluetoothDevice: BluetoothDevice, isAvailableNearby: Boolean? = false): AudioOutputDevice.Bluetooth.BluetoothConnectionStatus {

    val status = when {
        isAudioConnected(bluetoothDevice) -> BluetoothConnectionStatus.PLAYING_AUDIO // In this status would be best to check if the bt device has the audio focus or not
        // Taken when the active-device API reports another device, or is missing and the device is
        // not connected; without the API a connected device counts as active, as in isDeviceActive.
        (if (canGetActiveDevice()) getActiveDevice() != bluetoothDevice else !connectedDevices.contains(bluetoothDevice)) -> {
            when {
                connectedDevices.contains(bluetoothDevice) -> BluetoothConnectionStatus.CONNECTED
                // Reached only for a device that is neither playing audio, active nor connected. A
                // null isAvailableNearby throws here, so callers must pass true or false.
                isAvailableNearby!! -> BluetoothConnectionStatus.AVAILABLE
                else -> BluetoothConnectionStatus.DISCONNECTED
            }
        }
        else -> BluetoothConnectionStatus.ACTIVE
    }

    return status
}

/**
 * Convert a Bluetooth Device into an AudioOutputDevice
 */
@SuppressLint("MissingPermission")
internal fun BluetoothDevice.toAudioOutputDevice(bluetoothConnectionStatus: AudioOutputDevice.Bluetooth.BluetoothConnectionStatus): AudioOutputDevice.Bluetooth {
    AudioCallSession.getInstance().logger?.info(2, message = "BluetoothDevice.toAudioOutputDevice | converting $name into AudioOutputDevice model")
    return AudioOutputDevice.Bluetooth(address = address.toString()).also {
        it.name = aliasOrName
        it.address = address
        it.bluetoothConnectionStatus = bluetoothConnectionStatus
        it.batteryLevel = batteryLevel
    }
}

@SuppressLint("MissingPermission")
internal fun BluetoothHeadset.getDisconnectedBluetoothDevices(): List<BluetoothDevice> {
    // Excludes bonded devices whose alias or name matches a connected one, so two devices with the
    // same name count as one. Only devices advertising a headset profile are kept. With no adapter
    // the list is empty.
    return bluetoothManager.adapter?.bondedDevices?.filter { pairedDevice ->
        connectedDevices.any { it.aliasOrName == pairedDevice.aliasOrName }.not() &&
                pairedDevice.uuids?.any { it.isHeadsetProfile } ?: false
    } ?: emptyList()
}

@SuppressLint("MissingPermission")
internal fun BluetoothHeadset.getDisconnectedBluetoothDeviceUUIDsMap(applicationContext: Context): HashMap<BluetoothDevice, MutableList<UUID>> {
    val disconnectedBluetoothDeviceUUIDMap = HashMap<BluetoothDevice, MutableList<UUID>>()
    val logger = AudioCallSession.getInstance().logger

    getDisconnectedBluetoothDevices().forEach { bluetoothDevice ->
        logger?.info(2, message = "=============================================")
        logger?.info(2, message = bluetoothDevice.aliasOrName)

        // get the device UUIDs
        bluetoothDevice.uuids?.let {
            // Keeps only HSP/HFP UUIDs. A device reporting null UUIDs gets no entry at all.
            disconnectedBluetoothDeviceUUIDMap[bluetoothDevice] = it.mapNotNull { parcelUUID -> if (parcelUUID.isHeadsetProfile) parcelUUID.uuid else null }.toMutableList()
        }

        // check if device has previous working connected UUID edge case
        BluetoothUUIDUtils.getUuidForBluetoothDevice(applicationContext.applicationContext, bluetoothDevice)?.let {
            val uuid = UUID.fromString(it)

            // Moves the previously saved UUID to the front so it is tried first. The removal keeps
            // it from appearing twice. Devices without an entry (no UUIDs) are left untouched.
            if (disconnectedBluetoothDeviceUUIDMap[bluetoothDevice]?.contains(uuid) == true)
                disconnectedBluetoothDeviceUUIDMap[bluetoothDevice]?.remove(uuid)
            disconnectedBluetoothDeviceUUIDMap[bluetoothDevice]?.add(0, uuid)

            logger?.info(2, message = "BluetoothHeadset.getDisconnectedBluetoothDeviceUUIDsMap" + "Adding a previous connected UUID $uuid" + " for device: ${bluetoothDevice.aliasOrName}") // Keep this log here for debug
        }
        logger?.info(2, message = disconnectedBluetoothDeviceUUIDMap[bluetoothDevice]!!.map { uuid -> uuid.toString() }.toString())
        logger?.info(2, message = "=============================================")
    }

    return disconnectedBluetoothDeviceUUIDMap
}

/**
 * Check if a socket connection to this device can be opened with the given uuid.
 * On success the uuid and the connection time are saved for the device and the socket is closed.
 * @param applicationContext the context used to save the uuid
 * @param uuid the UUID to connect with
 * @return true if the connection succeeded, false otherwise
 */
@SuppressLint("MissingPermission")
internal fun BluetoothDevice.canConnect(applicationContext: Context, uuid: UUID): Boolean {
    AudioCallSession.getInstance().logger?.info(2, message = "BluetoothDevice.canConnect | checking if device $address which is nearby can be connected...")

    val logger = AudioCallSession.getInstance().logger

    // With the adapter off, no socket is attempted and the device is reported as not connectable.
    if (!bluetoothManager.adapter.isEnabled) {
        logger?.info(2, message = "BluetoothDevice.canConnect | Could not check if the device can connect because bluetooth adapter is turned off")
        return false
    }

    val socketWrapper = BluetoothSocketConnector(this, false, bluetoothManager.adapter, uuid, logger).connect()

    return (socketWrapper?.isConnected() ?: false).also { isConnected ->
        if (isConnected) {
            // The saved UUID and time are what getDisconnectedBluetoothDeviceUUIDsMap later reads
            // to try this UUID first. The socket is closed because it only probes reachability.
            BluetoothUUIDUtils.saveUuidForBluetoothDevice(applicationContext, this, uuid)
            BluetoothUUIDUtils.saveLastConnectionForBluetoothDevice(applicationContext, this)
            socketWrapper?.close()
            logger?.info(2, message = "BluetoothDevice.canConnect | Could initialize a fallback socket for $aliasOrName! with: $uuid")
        } else
            logger?.warn(2, message = "BluetoothDevice.canConnect | Could not connect to device: $aliasOrName with: $uuid")
    }
}

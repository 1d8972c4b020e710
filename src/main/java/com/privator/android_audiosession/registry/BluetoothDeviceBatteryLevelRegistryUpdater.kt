/*
 * Keeps the battery levels of Bluetooth output devices in the registry current, using system
 * battery broadcasts and, for devices that isAirpods() accepts, a low-power BLE scan. bind()
 * enables both receivers and asks for the headset profile proxy, and their callbacks call back
 * into this object. The connection and profile callbacks maintain the airpods list, and after each
 * change enableAirpodsDiscoveryIfNeeded starts a scan when the list is non-empty or stops it when
 * the list is empty. Scan results are decoded in the scan callback and posted to the main looper,
 * where onBatteryLevelChanged replaces the matching registry entry with a copy that has the new
 * level. unbind() undoes bind and stops scanning.
 */
package com.privator.android_audiosession.registry

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import com.calmevo.video_utils.extensions.hasPermission
import com.privator.android_audiosession.extensions.isAirpods
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothDeviceBatteryLevelReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetConnectionReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetProfileProvider
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothDeviceBatteryLevelChangedListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener
import com.privator.android_audiosession.session.AudioCallSession
import com.calmevo.video_utils.WeakHandler
import java.util.Collections
import java.util.Locale

internal class BluetoothDeviceBatteryLevelRegistryUpdater(
    private val applicationContext: Context,
    private val audioOutputDeviceRegistry: AudioOutputDeviceRegistry
) : OnBluetoothDeviceBatteryLevelChangedListener,
    OnBluetoothHeadsetConnectionListener,
    BluetoothHeadsetProfileProviderRequestListener {

    /**
     * While btScanner is non-null, startAirpodsBatteryDiscovery returns early, and
     * stopAirpodsDiscovery resets this field and scanCallback together.
     */
    private var btScanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null
    internal var batteryLevelReceiver = BluetoothDeviceBatteryLevelReceiver(this)
    /**
     * Connected devices that pass isAirpods(), with no duplicates; only the first one is credited
     * with scanned battery levels.
     */
    private val airpods = mutableListOf<BluetoothDevice>()
    /**
     * Moves scan results from the scanner's callback onto the main looper before the registry is
     * touched.
     */
    private var mainHandler = WeakHandler(Looper.getMainLooper())
    internal var bluetoothHeadsetConnectionReceiver = BluetoothHeadsetConnectionReceiver(this)
    private var bluetoothHeadsetProfileProvider = BluetoothHeadsetProfileProvider(applicationContext, this)

    /**
     * The registry entry is matched by comparing its identifier with the device address, and
     * entries that are missing or not Bluetooth are ignored.
     */
    override fun onBatteryLevelChanged(bluetoothDevice: BluetoothDevice, level: Int) {
        (audioOutputDeviceRegistry.items.firstOrNull { it.identifier == bluetoothDevice.address } as? AudioOutputDevice.Bluetooth)?.let {
            // Skipping an unchanged level keeps every scan batch from pushing the same value into
            // the registry again.
            if (it.batteryLevel != null && it.batteryLevel == level) return
            // A new entry is built with the same identifier instead of changing the old one; only
            // batteryLevel differs from the copied fields.
            val buildInAudioOutput = AudioOutputDevice.Bluetooth(it.identifier)
            buildInAudioOutput.address = it.address
            buildInAudioOutput.name = it.name
            buildInAudioOutput.batteryLevel = level
            buildInAudioOutput.bluetoothConnectionStatus = it.bluetoothConnectionStatus
            audioOutputDeviceRegistry.update(buildInAudioOutput)
        }
    }

    override fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice) {
        // The contains check keeps the list free of duplicates, and the scan state is rechecked
        // even for devices that are not tracked.
        if (bluetoothDevice.isAirpods() && !airpods.contains(bluetoothDevice)) airpods.add(bluetoothDevice)
        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice) {
        if (bluetoothDevice.isAirpods() && airpods.contains(bluetoothDevice)) airpods.remove(bluetoothDevice)
        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice) {

    }

    @SuppressLint("MissingPermission")
    override fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        // Above API R, reading connectedDevices needs BLUETOOTH_CONNECT, so without it the list
        // and the scan stay as they are.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && !applicationContext.hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) return
        // map is used only for the side effect of adding each new match.
        bluetoothHeadSet.connectedDevices.filter { it.isAirpods() && !airpods.contains(it) }.map { airpods.add(it) }
        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        // With the profile gone, every tracked device is dropped, which makes the following call
        // stop the scan.
        airpods.clear()
        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothHeadsetProfileUnavailable() {

    }

    private fun enableAirpodsDiscoveryIfNeeded() {
        if (airpods.isEmpty()) stopAirpodsDiscovery()
        else startAirpodsBatteryDiscovery()
    }

    /**
     * The receivers are enabled first, and the proxy's availability callback then fills the
     * airpods list from the devices already connected.
     */
    fun bind() {
        batteryLevelReceiver.enable(applicationContext.applicationContext)
        bluetoothHeadsetConnectionReceiver.enable(applicationContext)
        bluetoothHeadsetProfileProvider.getHeadsetProfileProxy()
    }

    /**
     * The scan is stopped explicitly because the airpods list is not cleared here.
     */
    fun unbind() {
        batteryLevelReceiver.disable(applicationContext.applicationContext)
        bluetoothHeadsetConnectionReceiver.disable(applicationContext)
        bluetoothHeadsetProfileProvider.disposeHeadsetProfileProxy()
        stopAirpodsDiscovery()
    }

    // Matches BLE advertisements of manufacturer 76 whose data starts with 0x07 0x19
    private fun getScanFilters(): List<ScanFilter> {
        // The mask is 0xFF only at bytes 0 and 1, so only the first two data bytes must match and
        // the other 25 can be anything.
        val airpodsManufacturerData = ByteArray(27)
        val airpodsManufacturerDataMask = ByteArray(27)
        airpodsManufacturerData[0] = 7
        airpodsManufacturerData[1] = 25
        airpodsManufacturerDataMask[0] = (-1).toByte()
        airpodsManufacturerDataMask[1] = (-1).toByte()
        val builder = ScanFilter.Builder()
        builder.setManufacturerData(76, airpodsManufacturerData, airpodsManufacturerDataMask)
        return Collections.singletonList(builder.build())
    }

    /**
     * Character 10 of the hex string is the high nibble of byte 5, and the result is true when bit
     * 0x02 of that nibble is clear; for example, 'A' gives 10 and 2, which is non-zero, so the
     * result is false.
     */
    private fun isFlipped(airpodsData: String) = (Integer.parseInt("" + airpodsData[10], 16) and 0x02) == 0

    private fun decodeHex(bytes: ByteArray): String {
        val data = StringBuilder()
        // Each byte becomes two uppercase hex digits, so byte n maps to characters 2n and 2n+1,
        // and a 27-byte payload gives 54 characters.
        for (i in bytes) data.append(String.format(Locale.getDefault(), "%02X", i))
        return data.toString()
    }

    private fun startAirpodsBatteryDiscovery() {
        // Without fine location permission, this only logs and returns, so no scan is started.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            AudioCallSession.instance.logger?.debug("AudioCallSession", "Unable to start battery retrieve for airpods devices, please check location permission before...")
            return
        }
        runCatching {
            val btAdapter = (applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            // A scan that is already set up is left running, which avoids starting a second scan
            // with another callback.
            if (btScanner != null) return@runCatching
            btScanner = btAdapter.bluetoothLeScanner
            // A disabled adapter makes require throw, runCatching logs the error, and startScan is
            // never reached.
            require(btAdapter.isEnabled) { "Audio call session was already running!!!" }
            val scanFilters = getScanFilters()
            val settingsBuilder = ScanSettings.Builder()

            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            // A non-zero report delay makes the scanner deliver results in batches through
            // onBatchScanResults.
            settingsBuilder.setReportDelay(1000L)

            val callback = object : ScanCallback() {
                override fun onBatchScanResults(scanResults: List<ScanResult>) {
                    // Each batched result goes through the single-result path with callbackType
                    // -1.
                    scanResults.map { onScanResult(-1, it) }
                    super.onBatchScanResults(scanResults)
                }

                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    runCatching {
                        // runCatching is inline, so this return leaves onScanResult itself.
                        if (result.scanRecord == null) return
                        val manufacturerData = result.scanRecord!!.getManufacturerSpecificData(76) ?: return
                        // Accepting only 27-byte payloads guarantees that the hex characters read
                        // below, up to index 13, exist.
                        if (manufacturerData.size != 27) return
                        val airpodsData = decodeHex(manufacturerData)

                        // Each side reports a level from 0 to 10, 0x0f when it is not available
                        val flipped = isFlipped(airpodsData)
                        // Characters 12 and 13 are the two nibbles of byte 6, and flipped decides
                        // which one counts as left.
                        val leftStatus = Integer.parseInt("" + airpodsData[if (flipped) 12 else 13], 16)
                        val rightStatus = Integer.parseInt("" + airpodsData[if (flipped) 13 else 12], 16)
                        // For example, left 8 and right 6 give 14 / 2 * 10 = 70; left 7 and right
                        // 8 give 75; left 0x0f and right 7 give 70; and both at 0x0f give 0.
                        val leftRightStatus = if (leftStatus != 0x0f && rightStatus != 0x0f) {
                            ((leftStatus + rightStatus) / 2f * 10).toInt()
                        } else if (leftStatus == 0x0f && rightStatus != 0x0f) {
                            (rightStatus * 10)
                        } else if (rightStatus == 0x0f && leftStatus != 0x0f) {
                            (leftStatus * 10)
                        } else 0
                        val batteryLevel = leftRightStatus
                        // The level is posted to the main looper and credited to the first tracked
                        // device, whichever device advertised it.
                        mainHandler.post { airpods.firstOrNull()?.let { onBatteryLevelChanged(it, batteryLevel) } }
                    }.onFailure { AudioCallSession.instance.logger?.debug("AudioCallSession", "Unable to scan for airpods battery ${it.message}") }
                }
            }
            btScanner!!.startScan(scanFilters, settingsBuilder.build(), callback)
            // The callback is stored only after startScan returns, so stopAirpodsDiscovery calls
            // stopScan only for a scan that was started.
            scanCallback = callback
        }.onFailure { AudioCallSession.instance.logger?.debug("AudioCallSession", "Unable to scan for airpods battery ${it.message}") }
    }

    @SuppressLint("MissingPermission")
    private fun stopAirpodsDiscovery() {
        // Any exception thrown here is swallowed without logging.
        runCatching {
            scanCallback?.let { btScanner?.stopScan(it) }
            scanCallback = null
            btScanner = null
        }
    }
}

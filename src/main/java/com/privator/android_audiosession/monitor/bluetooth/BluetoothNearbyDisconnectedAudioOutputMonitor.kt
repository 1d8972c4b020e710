/*
 * Reports paired Bluetooth headsets that are not connected but are within reach as available audio
 * outputs. When the nearby-devices permission flow emits true and the monitor is not stopped, a
 * headset profile proxy is requested if none is held. When the proxy arrives, the connected
 * headsets are recorded and a delayed discovery task starts on a Default-dispatcher scope. That
 * task probes each disconnected device UUID by UUID and posts each hit to the main looper, where
 * the device is stored and reported as attached. A headset disconnect restarts discovery, while
 * Bluetooth turning off or `stop` cancels it; below Android P, `start` only logs and returns.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.os.Build
import android.os.Looper
import com.privator.android_audiosession.extensions.canConnect
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.extensions.getBluetoothConnectionStatus
import com.privator.android_audiosession.extensions.getDisconnectedBluetoothDeviceUUIDsMap
import com.privator.android_audiosession.extensions.toAudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.session.BluetoothNearbyDevicesPermissionObserver
import com.calmevo.video_utils.WeakHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Discovery runs on a background scope, but the device sets and observer callbacks are handled on
 * the main thread.
 */
@Suppress("BlockingMethodInNonBlockingContext")
class BluetoothNearbyDisconnectedAudioOutputMonitor(
    applicationContext: Context,
    val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : BaseBluetoothAudioOutputMonitor(applicationContext) {

    /**
     * Stays null until `onBluetoothHeadsetProxyProfileAvailable`. While it is null, a discovery
     * task ends after its delay without probing anything.
     */
    private var bluetoothHeadsetProxy: BluetoothHeadset? = null

    /**
     * A new scope is created for each discovery run, and the previous one is cancelled first, so
     * at most one task keeps probing.
     */
    private var discoverDisconnectedCoroutineScope: CoroutineScope? = null

    /**
     * Devices found by discovery. They are replayed to observers added later and on a restart, and
     * they are cleared only when Bluetooth turns off or a device disconnects.
     */
    private val availableNearbyBluetoothDevices: HashSet<AudioOutputDevice.Bluetooth> = hashSetOf()

    /**
     * Headsets that were connected when the proxy arrived. This set is used only to decide whether
     * a later disconnect should be reported as a detach.
     */
    private val connectedBluetoothDevices: HashSet<AudioOutputDevice.Bluetooth> = hashSetOf()

    /**
     * Built on the main looper, so posted blocks run on the main thread.
     */
    private val mainThreadHandler: WeakHandler = WeakHandler(Looper.getMainLooper())

    init {
        // Each permission emission is mapped to whether the permission is granted and the monitor
        // is not stopped; the proxy is requested only then and only if none is held yet.
        BluetoothNearbyDevicesPermissionObserver.hasNearbyDevicesPermission.map { hasPermission -> hasPermission && state != AudioOutputDeviceMonitorState.STOPPED }
            .onEach {
                if (!it) return@onEach
                if (bluetoothHeadsetProxy == null) bluetoothHeadsetProfileProvider.getHeadsetProfileProxy()
            }
            .launchIn(mainScope)
    }

    /* Background discovery task that discover nearby disconnected bluetooth devices that are already paired */
    @Suppress("BlockingMethodInNonBlockingContext")
    @SuppressLint("MissingPermission")
    private fun discoverDisconnectedDevices() {
        // Calls made while the monitor is not running do nothing, including those from proxy
        // availability and from disconnect events.
        if (state != AudioOutputDeviceMonitorState.RUNNING) return
        // Cancels any task still waiting or probing before a fresh scope replaces it.
        prepareCoroutineScope()
        // Used only as a tag in the logs to tell runs apart. The fallback of 0 cannot occur,
        // because the scope was just assigned.
        val coroutineHashCode = discoverDisconnectedCoroutineScope?.hashCode() ?: 0
        discoverDisconnectedCoroutineScope!!.launch {
            /* we wait for 7 seconds before starting the discovery */
            delay(discoveryStartupDelayMillis)
            /* Check if coroutine didn't get cancelled */
            if (!isActive) return@launch
            logSeparator()
            AudioCallSession.instance.logger?.debug(targets = 2, message = "submit discover task for turned on devices that are already paired but not connected... @coroutine $coroutineHashCode")
            // The proxy is read only after the delay, so a proxy set during the wait is still
            // used.
            val proxy = bluetoothHeadsetProxy ?: return@launch
            /* fetch disconnected paired devices */
            val disconnectedBluetoothDeviceUUIDsMap = proxy.getDisconnectedBluetoothDeviceUUIDsMap(applicationContext)
            /* Log Devices To Be Tested */
            AudioCallSession.instance.logger?.debug(targets = 2, message = "discover task will be tested on the following devices... @coroutine $coroutineHashCode")
            /* Sort devices by their last connection */
            val devices = disconnectedBluetoothDeviceUUIDsMap.keys.sortedWith(LastConnectionBluetoothDeviceComparator(applicationContext))
            /* Scan attempts */
            val totalScanAttempts = (disconnectedBluetoothDeviceUUIDsMap.values.maxByOrNull { it.size })?.size ?: 0
            /* Scan a certain number of times */
            (0 until totalScanAttempts).forEach { attempt ->
                /* Check if coroutine didn't get cancelled */
                if (!isActive) return@launch
                logSeparator()
                AudioCallSession.instance.logger?.debug(targets = 2, message = "Scan attempt $attempt @coroutine $coroutineHashCode\n\n")
                // Round `attempt` tries the UUID at index `attempt` of each device, in
                // last-connection order. For example, if A has 3 UUIDs and B has 1, there are 3
                // rounds: round 0 tries A[0] and B[0], and rounds 1 and 2 try only A.
                devices.forEach { device ->
                    /* Check if coroutine didn't get cancelled */
                    if (!isActive) return@launch
                    /* Get device uuuids */
                    val uuids = disconnectedBluetoothDeviceUUIDsMap[device] ?: return@forEach
                    @Suppress("BlockingMethodInNonBlockingContext")
                    if (attempt > uuids.size - 1 || !device.canConnect(applicationContext, uuids[attempt])) return@forEach
                    val audioOutputDevice = device.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.AVAILABLE)

                    AudioCallSession.instance.logger?.debug(targets = 2, message = "Scan attempt successful for device ${device.aliasOrName} with attempt n.$attempt @coroutine $coroutineHashCode\n\n")
                    // The set and the observers are touched only on the main thread, never from
                    // the Default-dispatcher coroutine.
                    mainThreadHandler.post {
                        availableNearbyBluetoothDevices.add(audioOutputDevice)
                        onAudioOutputDeviceAttached(audioOutputDevice)
                    }
                }
            }
            // Reached only when all rounds finish. A cancelled task returns earlier without this
            // log line.
            AudioCallSession.instance.logger?.debug(targets = 2, message = "bluetooth nearby discover task completed.. @coroutine $coroutineHashCode")
            logSeparator()
        }
    }

    private fun logSeparator() {
        AudioCallSession.instance.logger?.debug(targets = 2, message = "=============================================")
    }

    private fun prepareCoroutineScope() {
        // Cancelling before creating the new scope keeps an old task from posting results
        // alongside the new one.
        interruptDiscovery()
        discoverDisconnectedCoroutineScope = CoroutineScope(Dispatchers.Default)
    }

    /**
     * A late observer receives every device already found, but only while the monitor is running.
     */
    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<AudioOutputDevice.Bluetooth>) {
        super.addObserver(observer)
        if (state != AudioOutputDeviceMonitorState.RUNNING) return
        availableNearbyBluetoothDevices.forEach {
            // The status is reset to AVAILABLE before the replay.
            it.bluetoothConnectionStatus = AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.AVAILABLE
            observer.onAudioOutputDeviceAttached(it)
        }
    }

    /**
     * Only disconnects, proxy availability and Bluetooth turning off change this monitor's state.
     * The other callbacks are left empty on purpose.
     */
    override fun onScoAudioConnected() {}

    override fun onScoAudioDisconnected() {}

    override fun onBluetoothTurnedOn() {}

    override fun onBluetoothHeadsetConnected(bluetoothDevice: BluetoothDevice) {}

    @SuppressLint("MissingPermission")
    override fun onBluetoothHeadsetBecameActive(bluetoothDevice: BluetoothDevice) {}

    override fun onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {}

    override fun onBluetoothHeadsetProxyProfileUnavailable() {}

    /*
    Restart the discovery and detach the disconnected device if it was tracked.
     */
    @SuppressLint("MissingPermission")
    override fun onBluetoothHeadsetDisconnected(bluetoothDevice: BluetoothDevice) {
        // Used only for set lookups and the detach event, so it relies on equality of
        // `AudioOutputDevice.Bluetooth` values.
        val audioOutputDevice = bluetoothDevice.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.DISCONNECTED)
        // Discovery restarts for every disconnect, even of an untracked device, so the device that
        // just dropped can be found again after the startup delay.
        discoverDisconnectedDevices()
        if (!connectedBluetoothDevices.contains(audioOutputDevice) && !availableNearbyBluetoothDevices.contains(audioOutputDevice)) return
        // The device is removed from both sets, because it may have been tracked as connected or
        // as found nearby.
        connectedBluetoothDevices.remove(audioOutputDevice)
        availableNearbyBluetoothDevices.remove(audioOutputDevice)
        // The detach event is posted so observers hear it on the main thread, as they do for
        // attaches.
        mainThreadHandler.post { onAudioOutputDeviceDetached(audioOutputDevice) }
    }

    /*
    Track the connected devices and submit the first discover task
    */
    @SuppressLint("MissingPermission")
    override fun onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        // Stored before discovery runs, because the task reads this field after its delay.
        bluetoothHeadsetProxy = bluetoothHeadSet
        bluetoothHeadSet.connectedDevices.forEach { device ->
            val audioOutputDevice = device.toAudioOutputDevice(bluetoothHeadsetProxy!!.getBluetoothConnectionStatus(device))
            connectedBluetoothDevices.add(audioOutputDevice)
        }
        discoverDisconnectedDevices()
    }

    override fun onBluetoothTurnedOff() {
        interruptDiscovery()
        connectedBluetoothDevices.clear()
        // The found devices are copied before clearing, so the posted block can still detach each
        // one after the set is empty.
        val nearbyDevices = arrayListOf<AudioOutputDevice.Bluetooth>()
        nearbyDevices.addAll(availableNearbyBluetoothDevices)
        availableNearbyBluetoothDevices.clear()
        mainThreadHandler.post { nearbyDevices.forEach { onAudioOutputDeviceDetached(it) } }
    }

    override fun start() {
        // Below Android P, `super.start` is never called, so the state never becomes running and
        // discovery never starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val logger = AudioCallSession.instance.logger
            logSeparator()
            logger?.debug(targets = 2, message = "BluetoothNearbyDisconnectedAudioOutputMonitor task unavailable, due to device incompatibility")
            logSeparator()
            return
        }
        super.start()
        // Devices found before a `stop` survive it, since `stop` clears only the connected set.
        // They are re-announced here once the base class reports RUNNING.
        if (availableNearbyBluetoothDevices.isEmpty() || state != AudioOutputDeviceMonitorState.RUNNING) return
        observerCollection.forEach { observer ->
            availableNearbyBluetoothDevices.forEach {
                it.bluetoothConnectionStatus = AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.AVAILABLE
                observer.onAudioOutputDeviceAttached(it)
            }
        }
    }

    override fun stop() {
        super.stop()
        // Cancels discovery after the base stop. Found devices are kept for the next `start`.
        interruptDiscovery()
        connectedBluetoothDevices.clear()
    }

    fun interruptDiscovery() {
        AudioCallSession.instance.logger?.warn(targets = 2, message = "Interrupt nearby bluetooth discovery")
        // Any exception from `cancel` is swallowed. The scope stays assigned, and cancelling it
        // again has no further effect.
        runCatching { discoverDisconnectedCoroutineScope?.cancel() }
    }

    companion object {
        /**
         * The delay before the first probe in each discovery run, in milliseconds (7 s).
         */
        const val discoveryStartupDelayMillis: Long = 7000
    }
}

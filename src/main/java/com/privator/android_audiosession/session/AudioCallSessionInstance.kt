/*
 * Runs one call audio session. start builds a sorted registry of outputs, a router that routes
 * among them, and monitors whose updaters feed attach and detach events into the registry.
 * Registry events and router events are both turned into calls on the single
 * AudioCallSessionListener, each carrying the list of available outputs. The user's choice of
 * output goes to the router through changeAudioOutputDevice. dispose tears everything down and
 * returns the state to STOPPED, after which start may be called again; calling start while RUNNING
 * throws.
 */
package com.privator.android_audiosession.session

import android.content.Context
import com.privator.android_audiosession.extensions.hasEarpiece
import com.privator.android_audiosession.extensions.hasLoudspeaker
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitor
import com.privator.android_audiosession.monitor.bluetooth.BluetoothAdvancedAudioOutputMonitor
import com.privator.android_audiosession.monitor.bluetooth.BluetoothNearbyDisconnectedAudioOutputMonitor
import com.privator.android_audiosession.monitor.bluetooth.DefaultAdvancedBluetoothAudioOutputMonitorFactory
import com.privator.android_audiosession.monitor.bluetooth.DefaultGenericBluetoothAudioOutputMonitorFactory
import com.privator.android_audiosession.monitor.wired_headset.WiredHeadsetAudioOutputMonitor
import com.privator.android_audiosession.registry.AudioOutputDeviceMonitorRegistryUpdater
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistry
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistryObserver
import com.privator.android_audiosession.registry.BluetoothAudioOutputDeviceMonitorRegistryUpdater
import com.privator.android_audiosession.registry.BluetoothDeviceBatteryLevelRegistryUpdater
import com.privator.android_audiosession.registry.ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy
import com.privator.android_audiosession.router.DefaultAudioOutputRouter
import com.privator.android_audiosession.router.OnRouterItemChangedObserver
import com.privator.android_audiosession.router.RegistryAwareAudioOutputRouter
import com.privator.android_audiosession.router.RoutingException
import com.privator.android_audiosession.utils.SystemCallDetector
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The audio call session: it discovers the outputs, routes the call audio between them and tells
 * its observers what happens.
 */
class AudioCallSessionInstance internal constructor() {

    var logger: PriorityLogger? = null

    /**
     * Changed only by start and dispose, and read by both to keep the session from running twice.
     */
    var audioSessionState: AudioCallSessionState = AudioCallSessionState.STOPPED
        private set

    /**
     * Null while stopped, so currentAudioOutputDevice and the available list then fall back to
     * null and an empty list.
     */
    private var registry: AudioOutputDeviceRegistry? = null

    private var router: RegistryAwareAudioOutputRouter? = null

    /**
     * The single listener. dispose clears it first, so no callbacks reach it during teardown.
     */
    private var observers: AudioCallSessionListener? = null

    /**
     * A main-thread scope with a SupervisorJob, so one failed child does not cancel the others.
     * The router and the nearby-headset monitor run in it, and dispose cancels it.
     */
    private var mainScope: CoroutineScope? = null

    /**
     * Filled by start in discovery order and cleared by dispose, so a restart begins with an empty
     * list.
     */
    private val monitors = mutableListOf<AudioOutputDeviceMonitor<*>>()

    private val monitorRegistryUpdaters = mutableListOf<AudioOutputDeviceMonitorRegistryUpdater<*>>()

    /**
     * Exists only when Bluetooth discovery is requested, and is bound as soon as it is made.
     */
    private var batteryLevelRegistryUpdater: BluetoothDeviceBatteryLevelRegistryUpdater? = null

    /**
     * The last device reported connected, given as the previous one with the next connection
     */
    private var connectedAudioOutputDevice: AudioOutputDevice? = null

    val currentAudioOutputDevice: AudioOutputDevice?
        get() = registry?.currentItem

    val getAvailableAudioOutputDevices: List<AudioOutputDevice>
        get() = registry?.items ?: listOf()

    private val registryObserver = object : AudioOutputDeviceRegistryObserver {
        // A change of the current item produces no callback here; the listener learns of
        // connections from routerObserver.
        override fun onCurrentItemChanged(item: AudioOutputDevice?) {}

        override fun onItemAdded(item: AudioOutputDevice) {
            // currentAudioOutputDevice is read from the registry at the moment of the add.
            observers?.onOutputDeviceAttached(currentAudioOutputDevice, item, getAvailableAudioOutputDevices)
        }

        override fun onItemRemoved(item: AudioOutputDevice) {
            observers?.onOutputDeviceDetached(currentAudioOutputDevice, item, getAvailableAudioOutputDevices)
        }

        override fun onItemUpdated(item: AudioOutputDevice) {
            observers?.onOutputDeviceUpdated(currentAudioOutputDevice, item, getAvailableAudioOutputDevices)
        }
    }

    private val routerObserver = object : OnRouterItemChangedObserver<AudioOutputDevice> {
        override fun onItemConnecting(item: AudioOutputDevice) {
            // Passes the last connected device as the previous one, unlike the failure callback,
            // which passes the registry's current item.
            observers?.onOutputDeviceConnecting(connectedAudioOutputDevice, item, getAvailableAudioOutputDevices)
        }

        override fun onItemConnectionFailed(item: AudioOutputDevice, error: RoutingException) {
            observers?.onOutputDeviceConnectionFailed(currentAudioOutputDevice, item, error, getAvailableAudioOutputDevices)
        }

        // Updates reach the observers through the registry.
        override fun onItemUpdated(item: AudioOutputDevice) {}

        override fun onItemConnected(item: AudioOutputDevice) {
            // previous is captured before the field is overwritten, so the listener gets the old
            // device, or null for the first connection of a session. userSelected is true only
            // when the item equals the router's last user choice. If
            // changeAudioOutputDevice(Loudspeaker) leads to the loudspeaker connecting, it is
            // true. If the router moves to a newly attached headset instead, it is false unless
            // that headset was the user's choice.
            val previous = connectedAudioOutputDevice
            connectedAudioOutputDevice = item
            observers?.onOutputDeviceConnected(previous, item, getAvailableAudioOutputDevices, router?.userChangedAudioOutputDevice == item)
        }
    }

    /**
     * Starts the session: the outputs named in [options] are discovered and the audio is routed by
     * its routing strategy.
     *
     * @param context any context, its application context is used
     * @param options the discovery and routing options
     * @param observers told of every device and routing event
     */
    fun start(context: Context, options: AudioCallSessionOptions, observers: AudioCallSessionListener) {
        // require throws IllegalArgumentException, so a second start without a dispose fails
        // before any state is touched.
        require(audioSessionState != AudioCallSessionState.RUNNING) { "Audio call session was already running!!!" }
        val applicationContext = context.applicationContext
        val discoveryOptions = options.discoveryOptions
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        this.observers = observers
        mainScope = scope
        audioSessionState = AudioCallSessionState.RUNNING
        // Paired with the disable call in dispose.
        SystemCallDetector.enable()

        // The sort strategy is set before any item is added, so every item is ordered by it.
        val registry = AudioOutputDeviceRegistry().apply { sortStrategy = ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy() }
        this.registry = registry
        // Attached before the fixed outputs and the monitors add anything, so those additions
        // reach the listener.
        registry.addObserver(registryObserver)
        // The router shares the session scope, and it gets the same routing strategy that the
        // advanced Bluetooth updater receives.
        router = RegistryAwareAudioOutputRouter(registry, DefaultAudioOutputRouter(applicationContext, scope), discoveryOptions.routingStrategy)
            .apply { addObserver(routerObserver) }

        // A fixed output is added only when it is requested and the hardware has it.
        if (discoveryOptions.earpiece && applicationContext.hasEarpiece()) registry.add(AudioOutputDevice.Earpiece())
        if (discoveryOptions.loudspeaker && applicationContext.hasLoudspeaker()) registry.add(AudioOutputDevice.Loudspeaker())

        // Each monitor gets an updater that carries its attach and detach events into the
        // registry.
        if (discoveryOptions.wiredHeadset) {
            val monitor = WiredHeadsetAudioOutputMonitor(applicationContext)
            monitors.add(monitor)
            monitorRegistryUpdaters.add(AudioOutputDeviceMonitorRegistryUpdater(monitor, registry))
        }

        // Reading hasNearbyDevicesPermission checks the permission again now. With the permission
        // the advanced monitor is built; without it, the generic one is built.
        discoveryOptions.bluetoothHeadsetDiscoveryOptions?.let { bluetoothOptions ->
            val monitor = if (BluetoothNearbyDevicesPermissionObserver.hasNearbyDevicesPermission.value) DefaultAdvancedBluetoothAudioOutputMonitorFactory(applicationContext).create()
            else DefaultGenericBluetoothAudioOutputMonitorFactory(applicationContext).create()
            monitors.add(monitor)
            // Only the advanced monitor gets the updater that also takes the routing strategy.
            monitorRegistryUpdaters.add(
                if (monitor is BluetoothAdvancedAudioOutputMonitor) BluetoothAudioOutputDeviceMonitorRegistryUpdater(monitor, registry, discoveryOptions.routingStrategy)
                else AudioOutputDeviceMonitorRegistryUpdater(monitor, registry)
            )
            // Paired headsets in reach are looked for only when asked for, and this monitor runs
            // in the session scope.
            if (bluetoothOptions.discoverNearbyHeadsets) {
                val nearbyMonitor = BluetoothNearbyDisconnectedAudioOutputMonitor(applicationContext, scope)
                monitors.add(nearbyMonitor)
                monitorRegistryUpdaters.add(AudioOutputDeviceMonitorRegistryUpdater(nearbyMonitor, registry))
            }
            batteryLevelRegistryUpdater = BluetoothDeviceBatteryLevelRegistryUpdater(applicationContext, registry).apply { bind() }
        }

        // Every updater is bound before any monitor starts. A device that a monitor reports as
        // soon as it starts therefore already has an updater to take it into the registry.
        monitorRegistryUpdaters.forEach { it.bind() }
        monitors.forEach { it.start() }
    }

    /**
     * Routes the audio to [audioOutputDevice] as the user's choice
     */
    fun changeAudioOutputDevice(audioOutputDevice: AudioOutputDevice) {
        // Does nothing while stopped, since the router is null then.
        router?.route(audioOutputDevice)
    }

    /**
     * Stops discovery and routing and forgets the observers. The session can be started again.
     */
    fun dispose() {
        // Returns at once when stopped, so a second dispose does nothing.
        if (audioSessionState != AudioCallSessionState.RUNNING) return
        observers = null
        SystemCallDetector.disable()
        // Monitors stop before their updaters unbind, and both lists are then cleared for the next
        // start.
        monitors.forEach { it.stop() }
        monitorRegistryUpdaters.forEach { it.unbind() }
        monitors.clear()
        monitorRegistryUpdaters.clear()
        batteryLevelRegistryUpdater?.unbind()
        batteryLevelRegistryUpdater = null
        // The observer is removed before the router is disposed, so the router's teardown reaches
        // no session callback.
        router?.removeObserver(routerObserver)
        router?.dispose()
        router = null
        registry?.removeObserver(registryObserver)
        registry = null
        // Reset so that the next session's first connection reports a null previous device.
        connectedAudioOutputDevice = null
        // Cancelling the scope ends the coroutines that the router and the nearby monitor launched
        // in it.
        mainScope?.cancel()
        mainScope = null
        audioSessionState = AudioCallSessionState.STOPPED
    }
}

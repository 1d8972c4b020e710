/*
 * Routes call audio to a chosen Bluetooth headset in steps that wait on callbacks: get the headset
 * profile proxy, find the device, connect it, make it active, then start SCO. route() starts a
 * switch. Connection events from BluetoothHeadsetConnectionReceiver and SCO events from
 * ScoController resume it through startScoAudio, which checks the device's current condition and
 * picks the next step. The steps share connectingBluetoothDevice as the pending target, the
 * bluetoothHeadset proxy, state, and two flags that mark an outstanding connect or activate
 * request. Each status change is published to the observer collection, and dispose() must be the
 * last call.
 */
package com.privator.android_audiosession.router.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.privator.android_audiosession.extensions.getActiveDevice
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.extensions.bluetoothManager
import com.privator.android_audiosession.extensions.canGetActiveDevice
import com.privator.android_audiosession.extensions.connectBluetoothDevice as connectBluetoothDeviceExt
import com.privator.android_audiosession.extensions.getBluetoothConnectionStatus
import com.privator.android_audiosession.extensions.getDisconnectedBluetoothDevices
import com.privator.android_audiosession.extensions.setActiveDevice
import com.privator.android_audiosession.extensions.toAudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetConnectionReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetProfileProvider
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener
import com.privator.android_audiosession.router.AnotherRoutingInProgressException
import com.privator.android_audiosession.router.BluetoothRoutingException
import com.privator.android_audiosession.router.OnRouterItemChangedObserver
import com.privator.android_audiosession.router.RouterObserverCollection
import com.privator.android_audiosession.session.AudioCallSession
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy

/**
 * The BluetoothAudioOutputRouter is a Router that manages the audio routing to the [AudioOutputDevice.Bluetooth] output devices
 *
 * @param applicationContext app context
 */
@SuppressLint("MissingPermission")
internal class AdvancedBluetoothAudioOutputRouter(private val applicationContext: Context) : BluetoothAudioOutputRouter, OnBluetoothHeadsetConnectionListener, ScoController.Listener {

    /**
     * ROUTING is set only in route(). The router returns to IDLE when SCO reaches the pending
     * device, on stopScoAudio, on a failure path or on the fallback. Once dispose() sets DISPOSED,
     * route() and onScoAudioDisconnected() return without acting.
     */
    override var state: BluetoothAudioOutputRouter.State = BluetoothAudioOutputRouter.State.IDLE
        private set

    /**
     * A dynamic proxy implements RouterObserverCollection with a BaseObserverCollection as its
     * invocation handler. That handler is built with the main executor service. Every interface
     * call made here goes through that handler, including add, remove, clear and the onItem*
     * notifications.
     */
    @Suppress("UNCHECKED_CAST")
    override val onRouterItemChangedObservers: RouterObserverCollection<AudioOutputDevice.Bluetooth> =
        Proxy.newProxyInstance(
            RouterObserverCollection::class.java.classLoader,
            arrayOf(RouterObserverCollection::class.java),
            BaseObserverCollection<OnRouterItemChangedObserver<AudioOutputDevice.Bluetooth>>(ExecutorsServiceFactory.mainExecutorService)
        ) as RouterObserverCollection<AudioOutputDevice.Bluetooth>

    /**
     * ScoController is given this router as its listener, so its SCO connected and disconnected
     * callbacks arrive in onScoAudioConnected and onScoAudioDisconnected below.
     */
    private val scoController = ScoController(applicationContext, this)

    /**
     * The receiver reports headset connect and active-device events to this router. It is enabled
     * in init and disabled in dispose().
     */
    private val bluetoothHeadsetConnectionReceiver = BluetoothHeadsetConnectionReceiver(this)

    /**
     * This is the device a switch is heading for, and null means no switch is pending. route()
     * ignores a request for the same address, and the connection listeners resume a switch only
     * for an event about this exact device.
     */
    private var connectingBluetoothDevice: BluetoothDevice? = null

    /**
     * The proxy stays null until selectBluetoothAudioDevice needs it and fetches it. It is closed
     * and nulled again when the profile is lost or the router is disposed, so the next selection
     * fetches a new one.
     */
    internal var bluetoothHeadset: BluetoothHeadset? = null

    /**
     * This flag is true from a connect request until the matching onBluetoothDeviceConnected
     * event. Connect events that arrive without it are ignored.
     */
    private var isConnectingAnotherDevice = false

    /**
     * This flag is true while a setActiveDevice request waits for onBluetoothDeviceBecameActive.
     * While it is set, onScoAudioDisconnected does not drop the router to IDLE.
     */
    private var isActivatingAnotherDevice = false

    init {
        bluetoothHeadsetConnectionReceiver.enable(applicationContext)
    }

    /**
     * If setActiveDevice returns true, the flag stays set and the switch waits for
     * onBluetoothDeviceBecameActive. If it returns false, the device is published with its
     * downgraded status as a failure, and audio falls back to the session's current device.
     */
    private fun activateDevice(headset: BluetoothHeadset, device: BluetoothDevice) {
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.activateDevice | activating device $device...")
        isActivatingAnotherDevice = true
        isActivatingAnotherDevice = headset.setActiveDevice(device)
        if (isActivatingAnotherDevice) return
        val failed = downGradeDeviceState(device)
        onRouterItemChangedObservers.onItemUpdated(failed)
        onRouterItemChangedObservers.onItemConnectionFailed(failed, BluetoothRoutingException("Unable to connect bluetooth headset: ${device.aliasOrName}"))
        restartSCOonCurrentActiveDevice()
    }

    /**
     * CONNECTING is published before the request is sent. A true return waits for
     * onBluetoothDeviceConnected. A false return publishes FAILED, reports the failure and falls
     * back to the current device.
     */
    private fun connectBluetoothDevice(headset: BluetoothHeadset, device: BluetoothDevice) {
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.connectBluetoothDevice | connecting device ${device.name}...")
        isConnectingAnotherDevice = true
        onRouterItemChangedObservers.onItemUpdated(device.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTING))
        val isConnectingDevice = headset.connectBluetoothDeviceExt(device)
        if (isConnectingDevice) return
        val failed = device.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.FAILED)
        onRouterItemChangedObservers.onItemUpdated(failed)
        onRouterItemChangedObservers.onItemConnectionFailed(failed, BluetoothRoutingException("Unable to connect bluetooth headset: ${device.aliasOrName}"))
        restartSCOonCurrentActiveDevice()
    }

    /**
     * The proxy is always closed and dropped. Only when a device is pending is it published with
     * the given status (DISCONNECTED by default) and reported as failed, after which state becomes
     * IDLE and the pending device is cleared. With no pending device, state is left as it was.
     */
    private fun connectingDeviceFailure(status: AudioOutputDevice.Bluetooth.BluetoothConnectionStatus = AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.DISCONNECTED) {
        bluetoothHeadset?.let { bluetoothManager.adapter?.closeProfileProxy(BluetoothProfile.HEADSET, it) }
        bluetoothHeadset = null
        connectingBluetoothDevice?.toAudioOutputDevice(status)?.let { failure ->
            onRouterItemChangedObservers.onItemUpdated(failure)
            if (connectingBluetoothDevice != null) {
                onRouterItemChangedObservers.onItemConnectionFailed(failure, BluetoothRoutingException("Bluetooth interface has been disabled."))
            }
            state = BluetoothAudioOutputRouter.State.IDLE
            resetConnectingDevice()
        }
    }

    /**
     * Picks the status to show for a device that is no longer the target. It is DEACTIVATING if
     * the device carries audio and SCO is on, CONNECTED if the device is only connected, and
     * AVAILABLE otherwise. For example, a headset that is connected but has no audio becomes
     * CONNECTED. The proxy must be non-null when this is called.
     */
    private fun downGradeDeviceState(bluetoothDevice: BluetoothDevice) =
        bluetoothDevice.toAudioOutputDevice(
            if (bluetoothHeadset!!.isAudioConnected(bluetoothDevice) && scoController.isBluetoothScoOn)
                AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.DEACTIVATING
            else {
                if (bluetoothHeadset!!.connectedDevices.contains(bluetoothDevice)) AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED
                else AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.AVAILABLE
            })

    /**
     * The pending device is always cleared. Only when downgradeState is true and a device was
     * pending is each connected device that is not listed as disconnected first republished with
     * its downgraded status. For example, route() uses this so the previous target stops showing
     * as connecting.
     */
    private fun resetConnectingDevice(downgradeState: Boolean = false) {
        val disconnected = bluetoothHeadset?.getDisconnectedBluetoothDevices() ?: listOf()
        if (downgradeState && connectingBluetoothDevice != null) {
            bluetoothHeadset?.connectedDevices?.minus(disconnected)?.forEach { bluetoothDevice ->
                onRouterItemChangedObservers.onItemUpdated(downGradeDeviceState(bluetoothDevice))
            }
        }
        connectingBluetoothDevice = null
    }

    /**
     * This falls back to the session's current Bluetooth output after a failed switch. If the
     * current output is not Bluetooth, the pending device is dropped and state becomes IDLE, so a
     * retry of the failed device is routed again. If no connected device matches its
     * address, state is left unchanged.
     */
    private fun restartSCOonCurrentActiveDevice() {
        if (AudioCallSession.instance.currentAudioOutputDevice !is AudioOutputDevice.Bluetooth) {
            connectingBluetoothDevice = null
            state = BluetoothAudioOutputRouter.State.IDLE
            return
        }
        bluetoothHeadset?.connectedDevices?.firstOrNull { it.address == (AudioCallSession.instance.currentAudioOutputDevice as AudioOutputDevice.Bluetooth).address }?.let { connectedDevice ->
            connectingBluetoothDevice = connectedDevice
            // If SCO is already on, the current device is published as PLAYING_AUDIO and
            // connected, and the router goes IDLE. Otherwise SCO is started with this device
            // pending, and onScoAudioConnected completes the switch.
            if (scoController.isBluetoothScoOn) {
                connectingBluetoothDevice!!.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.PLAYING_AUDIO).also { device ->
                    onRouterItemChangedObservers.onItemUpdated(device)
                    onRouterItemChangedObservers.onItemConnected(device)
                }
                state = BluetoothAudioOutputRouter.State.IDLE
            } else scoController.startSco()
        }
    }


    /**
     * Getting the proxy is asynchronous. When it becomes available, it is stored and
     * selectBluetoothAudioDevice runs again with the same item, which now gets past the null
     * check. If it is disconnected or unavailable, the pending switch fails and SCO is stopped.
     */
    private fun retrieveBluetoothHeadsetProxy(bluetoothHeadsetDevice: AudioOutputDevice.Bluetooth) {
        val callback: BluetoothHeadsetProfileProviderRequestListener = object : BluetoothHeadsetProfileProviderRequestListener {
            override fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
                AudioCallSession.instance.logger?.info(2, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy available...")
                bluetoothHeadset = bluetoothHeadSet
                selectBluetoothAudioDevice(bluetoothHeadsetDevice)
            }

            override fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
                AudioCallSession.instance.logger?.info(2, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy disconnected...")
                connectingDeviceFailure()
                scoController.stopSco()
            }

            override fun onBluetoothHeadsetProfileUnavailable() {
                AudioCallSession.instance.logger?.error(2, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy unavailable...")
                connectingDeviceFailure()
                scoController.stopSco()
            }
        }

        // The provider is given the application context of the router's context.
        BluetoothHeadsetProfileProvider(applicationContext.applicationContext, callback).getHeadsetProfileProxy()
    }

    /**
     * Needs a proxy and fetches one first if none is held. The device is looked up by address
     * among connected devices, then among bonded devices by address or display name.
     */
    private fun selectBluetoothAudioDevice(bluetooth: AudioOutputDevice.Bluetooth) {
        if (bluetoothHeadset == null) {
            AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.selectBluetoothDevice | retrieving headset proxy...")
            retrieveBluetoothHeadsetProxy(bluetooth)
            return
        }

        val bluetoothDevice: BluetoothDevice? = bluetoothHeadset!!.connectedDevices.find { it.address == bluetooth.identifier }
            ?: bluetoothManager.adapter?.bondedDevices?.find { it.address == bluetooth.identifier || it.aliasOrName == bluetooth.name }

        // When no device is found, only a failure is reported. state stays ROUTING with no pending
        // device, so a later route() call is not rejected as in progress.
        if (bluetoothDevice == null) {
            onRouterItemChangedObservers.onItemConnectionFailed(bluetooth, BluetoothRoutingException("Unable to route audio to device $bluetooth : device not found!"))
            return
        }

        connectingBluetoothDevice = bluetoothDevice

        with(bluetoothDevice.toAudioOutputDevice(bluetoothHeadset!!.getBluetoothConnectionStatus(bluetoothDevice))) {
            // While the device carries no audio and is not already PLAYING_AUDIO, its status moves
            // one step ahead: AVAILABLE becomes CONNECTING, CONNECTED becomes ACTIVATING, ACTIVE
            // becomes CONNECTING_AUDIO, and any other status stays. Otherwise it becomes
            // PLAYING_AUDIO. For example, a bonded headset that is not connected is announced as
            // CONNECTING.
            bluetoothConnectionStatus = when (!bluetoothHeadset!!.isAudioConnected(bluetoothDevice) && bluetoothConnectionStatus != AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.PLAYING_AUDIO) {
                true -> when {
                    bluetoothConnectionStatus == AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.AVAILABLE -> AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTING
                    bluetoothConnectionStatus == AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED -> AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.ACTIVATING
                    bluetoothConnectionStatus == AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.ACTIVE -> AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTING_AUDIO
                    else -> bluetoothConnectionStatus
                }
                else -> AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.PLAYING_AUDIO
            }

            onRouterItemChangedObservers.onItemConnecting(this)
            AudioCallSession.instance.logger?.debug(2, message = "Bluetooth device is connected, setting active: ${bluetoothDevice.aliasOrName}")
            startScoAudio(bluetoothDevice)
        }
    }

    /**
     * Every step of a switch comes back here to choose the next action. A device that is not
     * connected is connected first. A connected device that is pending but not the headset's
     * active device is activated, if the platform can report the active device. In every other
     * case SCO is started. For example, a connected device that is already active goes straight to
     * SCO.
     */
    private fun startScoAudio(device: BluetoothDevice) {
        // If the device is no longer pending, the proxy is gone or the adapter is disabled, the
        // switch takes the failure path.
        when (connectingBluetoothDevice == null || bluetoothHeadset == null || !bluetoothManager.adapter.isEnabled) {
            true -> connectingDeviceFailure()
            else -> {
                // Here "connected" is judged by matching the display name, not the address.
                val isConnected = bluetoothHeadset!!.connectedDevices.firstOrNull { it.aliasOrName == device.aliasOrName } != null
                when {
                    !isConnected -> {
                        AudioCallSession.instance.logger?.debug(2, message = "Will connect: ${device.aliasOrName}")
                        connectBluetoothDevice(bluetoothHeadset!!, device)
                    }
                    connectingBluetoothDevice == device && bluetoothHeadset!!.canGetActiveDevice() && bluetoothHeadset!!.getActiveDevice() != device -> {
                        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.startScoAudio | setting device active ${device.name}...")
                        onRouterItemChangedObservers.onItemUpdated(device.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.ACTIVATING))
                        activateDevice(bluetoothHeadset!!, device)
                    }
                    else -> {
                        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.startScoAudio | starting sco audio ${device.name}...")
                        onRouterItemChangedObservers.onItemUpdated(device.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTING_AUDIO))
                        scoController.startSco()
                    }
                }
            }
        }
    }

    // -------------------------------------- Listeners -------------------------------------- //

    override fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice) {
        // A became-active event is ignored while SCO is on, unless this router has an activation
        // outstanding. The flag is cleared before the event is checked against the pending device.
        if (scoController.isBluetoothScoOn && !isActivatingAnotherDevice) return
        isActivatingAnotherDevice = false
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onBluetoothDeviceBecameActive | onBluetoothDeviceBecameActive $bluetoothDevice...")
        if (connectingBluetoothDevice == null || bluetoothDevice != connectingBluetoothDevice) return
        connectingBluetoothDevice = bluetoothDevice
        startScoAudio(bluetoothDevice)
    }

    override fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice) {
        // Only a connection this router requested for the pending device resumes the switch.
        if (!isConnectingAnotherDevice || bluetoothDevice != connectingBluetoothDevice) return
        isConnectingAnotherDevice = false
        connectingBluetoothDevice = bluetoothDevice
        startScoAudio(bluetoothDevice)
    }

    override fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice) {

    }

    // -------------------------------------- ScoController.Listener -------------------------------------- //

    override fun onScoAudioConnected() {
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onScoAudioConnected | sco audio connected...")

        // When SCO reports connected but isBluetoothScoOn is false, SCO is restarted and this
        // method waits for the next callback.
        if (!scoController.isBluetoothScoOn) {
            scoController.stopSco()
            scoController.startSco()
            return
        }

        // SCO audio with no pending device is torn down, and stopScoAudio also sets IDLE.
        if (connectingBluetoothDevice == null) return stopScoAudio()

        // The device actually carrying audio is the first connected device for which
        // isAudioConnected is true.
        val currentDevice = bluetoothHeadset!!.connectedDevices.firstOrNull { bluetoothHeadset!!.isAudioConnected(it) }

        // If audio landed on a different device, the pending device is reported as failed with
        // CONNECTED status and SCO is stopped.
        if (currentDevice != connectingBluetoothDevice) {
            if (connectingBluetoothDevice != null)
                onRouterItemChangedObservers.onItemConnectionFailed(connectingBluetoothDevice!!.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED), BluetoothRoutingException("Unable to start sco audio through: ${connectingBluetoothDevice!!.name}"))
            stopScoAudio()
            return
        }

        // On success the device is published as PLAYING_AUDIO and connected, and the switch ends
        // in IDLE.
        currentDevice?.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.PLAYING_AUDIO)
            ?.let { device ->
                onRouterItemChangedObservers.onItemUpdated(device)
                onRouterItemChangedObservers.onItemConnected(device)
            }

        state = BluetoothAudioOutputRouter.State.IDLE
    }

    override fun onScoAudioDisconnected() {
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onScoAudioDisconnected | sco audio disconnected...")

        if (state == BluetoothAudioOutputRouter.State.DISPOSED) return

        val disconnected = bluetoothHeadset?.getDisconnectedBluetoothDevices() ?: listOf()

        // Each connected device except the pending one is republished with its downgraded status.
        bluetoothHeadset?.connectedDevices?.minus(disconnected)?.filter { it != connectingBluetoothDevice }?.forEach { bluetoothDevice ->
            onRouterItemChangedObservers.onItemUpdated(downGradeDeviceState(bluetoothDevice))
        }

        if (scoController.isBluetoothScoOn) return
        if (isActivatingAnotherDevice) return

        // The router goes IDLE only when SCO is off, no activation is outstanding and no device is
        // pending.
        if (connectingBluetoothDevice == null) state = BluetoothAudioOutputRouter.State.IDLE
    }

    override fun onScoAudioConnectionError() {

    }

    // -------------------------------------- BluetoothAudioOutputRouter -------------------------------------- //

    @SuppressLint("MissingPermission")
    override fun route(item: AudioOutputDevice.Bluetooth) {
        if (state == BluetoothAudioOutputRouter.State.DISPOSED) {
            AudioCallSession.instance.logger?.error(2, message = "routing unavailable due to router disposed...")
            return
        }

        // A repeat request for the pending device's address returns without any observer callback.
        if (connectingBluetoothDevice?.address == item.identifier) return

        // While another device is pending, the new item is reported as failed with
        // AnotherRoutingInProgressException and the current switch continues.
        if (state == BluetoothAudioOutputRouter.State.ROUTING && connectingBluetoothDevice != null) {
            val message = "BluetoothAudioOutputRouter.route | unable to route item ${item.name} because another routing is in progress for item ${connectingBluetoothDevice?.name}..."
            AudioCallSession.instance.logger?.error(2, message = message)
            onRouterItemChangedObservers.onItemConnectionFailed(item, AnotherRoutingInProgressException(message))
            return
        }

        state = BluetoothAudioOutputRouter.State.ROUTING

        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.route | routing item ${item.name}...")

        // A previously pending device is downgraded and cleared before the new selection begins.
        resetConnectingDevice(true)

        selectBluetoothAudioDevice(item)
    }

    override fun stopScoAudio() {
        // The pending device is cleared before SCO is stopped, so when SCO then disconnects, no
        // pending device remains.
        resetConnectingDevice(true)

        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.stopScoAudio | stopping sco audio...")

        // The device carrying audio, if any, is published as DEACTIVATING before SCO stops.
        bluetoothHeadset?.connectedDevices?.firstOrNull { bluetoothHeadset!!.isAudioConnected(it) }?.let { bluetoothDevice ->
            onRouterItemChangedObservers.onItemUpdated(bluetoothDevice.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.DEACTIVATING))
        }

        scoController.stopSco()

        state = BluetoothAudioOutputRouter.State.IDLE
    }

    override fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice.Bluetooth>) {
        onRouterItemChangedObservers.add(observer)
    }

    override fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice.Bluetooth>) {
        onRouterItemChangedObservers.remove(observer)
    }

    override fun dispose() {
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.dispose | disposing router...")

        // Observers are cleared first, so none of them receives notifications during the teardown
        // that follows.
        onRouterItemChangedObservers.clear()

        bluetoothHeadsetConnectionReceiver.disable(applicationContext)

        scoController.dispose()

        // After DISPOSED is set, route() and onScoAudioDisconnected() return without acting, and
        // the proxy is closed last.
        state = BluetoothAudioOutputRouter.State.DISPOSED

        bluetoothHeadset?.let { bluetoothManager.adapter?.closeProfileProxy(BluetoothProfile.HEADSET, it) }
        bluetoothHeadset = null
    }
}

/*
 * Routes call audio to a Bluetooth headset over SCO and reports each step to observers as copies
 * of the device with a new connection status. route() records the device being connected, sets
 * ROUTING and asks ScoController to start SCO. ScoController then calls back with connected,
 * connection-error or disconnected, and those callbacks update the shared connectingBluetoothItem,
 * isBluetoothScoOn and state fields. A hardware receiver registered at construction turns adapter
 * shutdown into a disconnect. dispose() clears observers, stops SCO, releases the receivers and
 * leaves the router DISPOSED, after which route() and disconnect callbacks do nothing.
 */
package com.privator.android_audiosession.router.bluetooth

import android.content.Context
import com.privator.android_audiosession.extensions.bluetoothManager
import com.privator.android_audiosession.model.AudioOutputDevice.Bluetooth
import com.privator.android_audiosession.monitor.bluetooth.BluetoothGenericAudioOutputMonitor
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHardwareStateReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHardwareStateListener
import com.privator.android_audiosession.router.BluetoothRoutingException
import com.privator.android_audiosession.router.OnRouterItemChangedObserver
import com.privator.android_audiosession.router.RouterObserverCollection
import com.privator.android_audiosession.session.AudioCallSession
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy

internal class GenericBluetoothAudioOutputRouter(
    private val applicationContext: Context,
) : BluetoothAudioOutputRouter, OnBluetoothHardwareStateListener, ScoController.Listener {

    /**
     * Set only by this router's onScoAudioConnected and cleared on disconnect or dispose;
     * stopScoAudio uses it to choose between releasing a device that never got audio and waiting
     * for the disconnect callback.
     */
    private var isBluetoothScoOn: Boolean = false

    /**
     * The device being routed or currently playing; while non-null, route() refuses new requests,
     * and every status sent to observers is a copy of it with a different status.
     */
    private var connectingBluetoothItem: Bluetooth? = null

    override var state: BluetoothAudioOutputRouter.State = BluetoothAudioOutputRouter.State.IDLE
        private set

    // observer collection proxy dispatching its calls on the main executor
    override val onRouterItemChangedObservers: RouterObserverCollection<Bluetooth> = Proxy.newProxyInstance(
        RouterObserverCollection::class.java.classLoader,
        arrayOf(RouterObserverCollection::class.java),
        BaseObserverCollection<RouterObserverCollection<Bluetooth>>(ExecutorsServiceFactory.mainExecutorService)
    ) as RouterObserverCollection<Bluetooth>

    /**
     * Receives this router as its listener, so all SCO results arrive through the three
     * ScoController.Listener methods below.
     */
    private val scoController = ScoController(applicationContext, this)

    private val bluetoothHardwareStateReceiver = BluetoothHardwareStateReceiver(this)

    init {
        // Registered on creation and unregistered only in dispose(), so an undisposed router keeps
        // its receiver registered.
        bluetoothHardwareStateReceiver.enable(applicationContext)
    }

    private fun startScoAudio() {
        // route() has already set connectingBluetoothItem, so a disabled adapter yields a FAILED
        // update and a connection-failed event for that device, then returns the router to IDLE.
        if (!bluetoothManager.adapter.isEnabled) connectingDeviceFailure("Bluetooth interface has been disabled.")
        else {
            AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.startScoAudio | starting sco audio ${connectingBluetoothItem?.name}...")
            connectingBluetoothItem?.run { onRouterItemChangedObservers.onItemUpdated(this.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.CONNECTING_AUDIO)) }
            scoController.startSco()
        }
    }

    private fun connectingDeviceFailure(msg: String): Unit {
        AudioCallSession.instance.logger?.error(2, message = "BluetoothAudioOutputRouter.connectingDeviceFailure | $msg")
        // Without a device in progress the failure is only logged; state and SCO are left
        // untouched.
        connectingBluetoothItem ?: return
        onRouterItemChangedObservers.onItemUpdated(connectingBluetoothItem!!.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.FAILED))
        onRouterItemChangedObservers.onItemConnectionFailed(connectingBluetoothItem!!.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.FAILED), BluetoothRoutingException(msg))
        // Stopping SCO also cancels ScoController's pending retry, so a failed connection does not
        // keep retrying.
        scoController.stopSco()
        connectingBluetoothItem = null
        state = BluetoothAudioOutputRouter.State.IDLE
    }

    override fun addObserver(observer: OnRouterItemChangedObserver<Bluetooth>) {
        onRouterItemChangedObservers.add(observer)
    }

    override fun dispose() {
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.dispose | disposing generic bluetooth audio output router...")
        // Cleared before stopScoAudio so it takes the never-connected branch and drops
        // connectingBluetoothItem at once instead of waiting for a disconnect callback; observers
        // are removed on the next line, so those status updates reach no one.
        isBluetoothScoOn = false
        onRouterItemChangedObservers.clear()
        stopScoAudio()
        scoController.dispose()
        bluetoothHardwareStateReceiver.disable(applicationContext)
        state = BluetoothAudioOutputRouter.State.DISPOSED
    }

    override fun onBluetoothHardwareTurnedOff() {
        // Treated the same as SCO dropping: observers get DISCONNECTED and the device slot is
        // freed.
        onScoAudioDisconnected()
    }

    override fun onBluetoothHardwareTurnedOn() {
    }

    override fun onScoAudioConnected() {
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onScoAudioConnected | sco audio connected...")
        isBluetoothScoOn = true
        if (connectingBluetoothItem == null)
            // SCO came up without a pending route(), so the generic device is adopted as the
            // active one.
            connectingBluetoothItem = BluetoothGenericAudioOutputMonitor.genericBluetoothDevice.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.PLAYING_AUDIO)
        // Observers get two connected events in order, first CONNECTED then PLAYING_AUDIO; the
        // item stays set so route() keeps refusing until a disconnect.
        onRouterItemChangedObservers.onItemConnected(connectingBluetoothItem!!.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.CONNECTED))
        onRouterItemChangedObservers.onItemConnected(connectingBluetoothItem!!.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.PLAYING_AUDIO))
        state = BluetoothAudioOutputRouter.State.IDLE
    }

    override fun onScoAudioConnectionError() {
        connectingDeviceFailure("SCO connection cannot be established.")
    }

    override fun onScoAudioDisconnected() {
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onScoAudioDisconnected | sco audio disconnected...")
        // Ignored after dispose and when nothing was routed, so stray broadcasts produce no
        // DISCONNECTED update.
        if (state == BluetoothAudioOutputRouter.State.DISPOSED) return
        if (connectingBluetoothItem == null) return
        connectingBluetoothItem?.run { onRouterItemChangedObservers.onItemUpdated(this.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.DISCONNECTED)) }
        connectingBluetoothItem = null
        isBluetoothScoOn = false
        state = BluetoothAudioOutputRouter.State.IDLE
    }

    override fun removeObserver(observer: OnRouterItemChangedObserver<Bluetooth>) {
        onRouterItemChangedObservers.remove(observer)
    }

    override fun stopScoAudio() {
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.stopScoAudio | stopping sco audio...")
        // unsuccessful SCO audio connection
        if (!isBluetoothScoOn) connectingBluetoothItem?.run { onRouterItemChangedObservers.onItemUpdated(this.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.AVAILABLE)) }
        // Example: before SCO connected, observers see AVAILABLE, DEACTIVATING, AVAILABLE and the
        // item is cleared below; after SCO connected they see only DEACTIVATING, and the item is
        // cleared later by onScoAudioDisconnected once ScoController confirms the drop.
        connectingBluetoothItem?.run { onRouterItemChangedObservers.onItemUpdated(this.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.DEACTIVATING)) }
        scoController.stopSco()
        // it's vital to inform the connecting bluetooth device to became available only if wasn't been already connected to sco audio
        if (!isBluetoothScoOn) {
            state = BluetoothAudioOutputRouter.State.IDLE
            connectingBluetoothItem?.run { onRouterItemChangedObservers.onItemUpdated(this.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.AVAILABLE)) }
            connectingBluetoothItem = null
        }
    }

    /**
     * The item argument is used only in log messages; the device actually tracked is always a
     * fresh copy of the monitor's generic Bluetooth device.
     */
    override fun route(item: Bluetooth) {
        // One device at a time: a routed or in-progress device blocks new requests until it is
        // stopped, fails or disconnects.
        if (connectingBluetoothItem != null) {
            AudioCallSession.instance.logger?.warn(2, message = "bluetooth device already connected...")
            return
        }
        if (state == BluetoothAudioOutputRouter.State.DISPOSED) {
            AudioCallSession.instance.logger?.error(2, message = "routing unavailable due to router disposed...")
            return
        }
        if (state != BluetoothAudioOutputRouter.State.ROUTING && connectingBluetoothItem == null) {
            state = BluetoothAudioOutputRouter.State.ROUTING
            AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.route | routing item ${item.name}...")
            // Any earlier SCO session and its pending timers are stopped before the new start.
            scoController.stopSco()
            connectingBluetoothItem = BluetoothGenericAudioOutputMonitor.genericBluetoothDevice.cloneAudioOutputDevice(Bluetooth.BluetoothConnectionStatus.CONNECTED)
            startScoAudio()
        } else AudioCallSession.instance.logger?.error(2, message = "BluetoothAudioOutputRouter.route | unable to route item ${item.name} because another routing is in progress for item ${connectingBluetoothItem?.name}...")
    }
}

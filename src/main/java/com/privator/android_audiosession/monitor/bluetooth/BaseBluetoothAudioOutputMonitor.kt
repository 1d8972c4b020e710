/*
 * Turns Bluetooth system events into calls on abstract hooks that a concrete monitor implements,
 * and ties the listeners' lifetime to the monitor's start and stop. Three broadcast receivers and
 * a headset profile provider are each built with this monitor as their listener, so their
 * callbacks land in the overrides here. Each override first drops the event when the monitor state
 * is STOPPED, logs it, and then forwards it to the matching abstract method. start enables the
 * receivers and then asks for the headset profile proxy. stop releases the proxy and then disables
 * the receivers, and both return early when the monitor is already in the target state.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.monitor.BaseAudioOutputDeviceMonitor
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHardwareStateReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetConnectionReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetProfileProvider
import com.privator.android_audiosession.monitor.bluetooth.receiver.SCOAudioStateBroadcastReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHardwareStateListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener
import com.privator.android_audiosession.session.AudioCallSession
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection
import com.calmevo.video_utils.observer.ObserverCollection
import java.lang.reflect.Proxy

/**
 * Base class for a bluetooth audio output device monitor
 *
 * @param applicationContext the application context instance
 */
abstract class BaseBluetoothAudioOutputMonitor(protected val applicationContext: Context) :
    BaseAudioOutputDeviceMonitor<AudioOutputDevice.Bluetooth>(
        // observers are notified on the main executor through a proxied collection
        Proxy.newProxyInstance(
            ObserverCollection::class.java.classLoader,
            arrayOf(ObserverCollection::class.java),
            BaseObserverCollection<AudioOutputDeviceMonitorObserver<AudioOutputDevice.Bluetooth>>(ExecutorsServiceFactory.mainExecutorService)
        ) as ObserverCollection<AudioOutputDeviceMonitorObserver<AudioOutputDevice.Bluetooth>>
    ), BluetoothHeadsetProfileProviderRequestListener,
    OnBluetoothHardwareStateListener, OnBluetoothHeadsetConnectionListener, OnSCOAudioStateUpdateListener {

    /**
     * Built with the application-level context of the given context rather than the context
     * itself, and with this monitor as its request listener, so the profile callbacks below arrive
     * here. start and stop use whatever instance the field holds at the time of the call.
     */
    internal var bluetoothHeadsetProfileProvider: BluetoothHeadsetProfileProvider =
        BluetoothHeadsetProfileProvider(applicationContext.applicationContext, this)

    /**
     * Reports hardware on and off changes to onBluetoothHardwareTurnedOn and
     * onBluetoothHardwareTurnedOff, but only after start has enabled it.
     */
    internal var bluetoothHardwareStateReceiver: BluetoothHardwareStateReceiver =
        BluetoothHardwareStateReceiver(this)

    /**
     * Reports device connect, disconnect and became-active events to the matching
     * onBluetoothDevice overrides once start has enabled it.
     */
    internal var bluetoothHeadsetConnectionReceiver: BluetoothHeadsetConnectionReceiver =
        BluetoothHeadsetConnectionReceiver(this)

    /**
     * Listens for SCO audio state broadcasts with this monitor as listener, and like the other
     * receivers is registered only between start and stop.
     */
    internal var scoAudioStateBroadcastReceiver: SCOAudioStateBroadcastReceiver =
        SCOAudioStateBroadcastReceiver(this)

    /**
     * @suppress
     */
    abstract fun onBluetoothHeadsetBecameActive(bluetoothDevice: BluetoothDevice)

    /**
     * @suppress
     */
    abstract fun onBluetoothHeadsetConnected(bluetoothDevice: BluetoothDevice)

    /**
     * @suppress
     */
    abstract fun onBluetoothHeadsetDisconnected(bluetoothDevice: BluetoothDevice)

    /**
     * @suppress
     */
    abstract fun onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet: BluetoothHeadset)

    /**
     * @suppress
     */
    abstract fun onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet: BluetoothHeadset)

    /**
     * @suppress
     */
    abstract fun onBluetoothHeadsetProxyProfileUnavailable()

    /**
     * @suppress
     */
    abstract fun onBluetoothTurnedOn()

    /**
     * @suppress
     */
    abstract fun onBluetoothTurnedOff()

    /**
     * @suppress
     */
    override fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice) {
        // Callbacks delivered after stop are ignored here, so subclasses never see events for a
        // stopped monitor. The same guard opens every listener override below.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothDeviceBecameActive | bluetooth device became active ${bluetoothDevice.address} ${bluetoothDevice.aliasOrName}...")
        onBluetoothHeadsetBecameActive(bluetoothDevice)
    }

    /**
     * @suppress
     */
    override fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothDeviceConnected | bluetooth device connected ${bluetoothDevice.address} ${bluetoothDevice.aliasOrName}...")
        // The device object is passed on exactly as the receiver delivered it, and the subclass
        // hook decides what it means for the current output.
        onBluetoothHeadsetConnected(bluetoothDevice)
    }

    /**
     * @suppress
     */
    override fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothDeviceDisconnected | bluetooth device disconnected ${bluetoothDevice.address} ${bluetoothDevice.aliasOrName}...")
        onBluetoothHeadsetDisconnected(bluetoothDevice)
    }

    /**
     * @suppress
     */
    override fun onBluetoothHardwareTurnedOff() {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHardwareTurnedOn | bluetooth turned off...")
        onBluetoothTurnedOff()
    }

    /**
     * @suppress
     */
    override fun onBluetoothHardwareTurnedOn() {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHardwareTurnedOn | bluetooth turned on...")
        onBluetoothTurnedOn()
    }

    /**
     * @suppress
     */
    override fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHeadsetProfileAvailable | bluetooth headset proxy available...")
        onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet)
    }

    /**
     * @suppress
     */
    override fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHeadsetProfileDisconnected | bluetooth headset proxy disconnected...")
        onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet)
    }

    /**
     * @suppress
     */
    override fun onBluetoothHeadsetProfileUnavailable() {
        // Unlike the other events, this one is logged as a warning. Its hook takes no headset
        // argument because no proxy object is handed over in this case.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.warn(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHeadsetProfileUnavailable | bluetooth headset proxy unavailable...")
        onBluetoothHeadsetProxyProfileUnavailable()
    }

    /**
     * @suppress
     */
    override fun start() {
        // A second start on a RUNNING monitor returns at once, so the receivers are not enabled
        // twice and no second proxy request is made.
        if (state == AudioOutputDeviceMonitorState.RUNNING) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.start | starting monitor $this...")
        // super.start() runs before any receiver is enabled, so whatever state change it makes is
        // already in place when the first callback meets the STOPPED guard.
        super.start()

        bluetoothHardwareStateReceiver.enable(applicationContext)
        bluetoothHeadsetConnectionReceiver.enable(applicationContext)
        scoAudioStateBroadcastReceiver.enable(applicationContext)

        // The profile proxy is requested last, after all receivers are registered. The call's
        // result is not used here; the outcome is reported back through the profile callbacks
        // above.
        bluetoothHeadsetProfileProvider.getHeadsetProfileProxy()
    }

    /**
     * @suppress
     */
    override fun stop() {
        // Mirrors start: an already STOPPED monitor returns at once, so dispose and disable are
        // not repeated.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.stop | stopping monitor $this...")
        // super.stop() runs before teardown, so whatever state it sets is already visible to
        // callbacks that arrive during the steps below.
        super.stop()

        // Teardown runs in the reverse order of start. The proxy that was requested last is
        // released first, and then the three receivers are disabled with the same application
        // context they were enabled with.
        bluetoothHeadsetProfileProvider.disposeHeadsetProfileProxy()

        bluetoothHardwareStateReceiver.disable(applicationContext)
        bluetoothHeadsetConnectionReceiver.disable(applicationContext)
        scoAudioStateBroadcastReceiver.disable(applicationContext)
    }
}

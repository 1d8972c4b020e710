/*
 * Tracks Bluetooth headsets reported by the headset profile proxy. It keeps a set of
 * AudioOutputDevice.Bluetooth entries and forwards attach and detach events to observers. When a
 * proxy becomes available, the set is seeded from its connected devices, each marked ACTIVE or
 * CONNECTED; later connect, disconnect and became-active callbacks then edit the set. Observers
 * added while running, and start(), replay the whole set as attach events. Turning Bluetooth off,
 * or losing the current proxy, detaches and clears every entry, while turning Bluetooth on asks
 * for a new proxy.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context

import com.privator.android_audiosession.extensions.canGetActiveDevice
import com.privator.android_audiosession.extensions.getActiveDevice
import com.privator.android_audiosession.extensions.toAudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.isBluetooth
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.session.AudioCallSession

/**
 * Advanced Bluetooth audio output monitor. It tracks the Bluetooth headset devices reported by the
 * headset profile proxy and notifies the observers when they are attached or detached.
 *
 * @param applicationContext Context
 */
@SuppressLint("MissingPermission")
internal class BluetoothAdvancedAudioOutputMonitor(applicationContext: Context) : BaseBluetoothAudioOutputMonitor(applicationContext)  {

    /**
     * Last proxy delivered. It decides whether the active device can be queried, and lets a
     * disconnect of a replaced proxy be ignored.
     */
    private var bluetoothHeadsetProxy: BluetoothHeadset? = null

    /**
     * The connect and disconnect paths match entries by identifier, not by set lookup.
     */
    private val connectedBluetoothDevices = hashSetOf<AudioOutputDevice.Bluetooth>()

    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<AudioOutputDevice.Bluetooth>) {
        super.addObserver(observer)
        if (state != AudioOutputDeviceMonitorState.RUNNING) return
        // Only the new observer gets these replayed attaches, so it learns devices found before it
        // registered.
        connectedBluetoothDevices.forEach { observer.onAudioOutputDeviceAttached(it) }
    }

    override fun onBluetoothHeadsetBecameActive(bluetoothDevice: BluetoothDevice) {
        // Ignores the switch unless the session lists at least two Bluetooth outputs; with a
        // single headset it returns without changing anything.
        if (AudioCallSession.instance.getAvailableAudioOutputDevices.filter { isBluetooth(it) }.size < 2) return
        val audioOutputDevice = bluetoothDevice.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.ACTIVE)
        if (!connectedBluetoothDevices.contains(audioOutputDevice)) connectedBluetoothDevices.add(audioOutputDevice)
        // Demotes every other entry whose status is connected or playing to CONNECTED, leaving the
        // new device as the active one.
        connectedBluetoothDevices.forEach {
            if (it.identifier != audioOutputDevice.identifier && it.bluetoothConnectionStatus?.isConnectedOrPlaying() == true)
                it.bluetoothConnectionStatus = AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED
        }
        // Sent even when the device was already in the set, so observers see its new ACTIVE
        // status.
        onAudioOutputDeviceAttached(audioOutputDevice)
    }

    override fun onBluetoothHeadsetConnected(bluetoothDevice: BluetoothDevice) {
        // ACTIVE only when a proxy exists and cannot report the active device; with no proxy,
        // `null == false` is false, so the device starts as CONNECTED.
        val audioOutputDevice = bluetoothDevice.toAudioOutputDevice(
            if (bluetoothHeadsetProxy?.canGetActiveDevice() == false) AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.ACTIVE
            else AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED
        )
        // A repeated connect for a known identifier adds nothing and sends no second attach.
        connectedBluetoothDevices.firstOrNull { it.identifier == audioOutputDevice.identifier } ?: run {
            connectedBluetoothDevices.add(audioOutputDevice)
            onAudioOutputDeviceAttached(audioOutputDevice)
        }
    }

    override fun onBluetoothHeadsetDisconnected(bluetoothDevice: BluetoothDevice) {
        val audioOutputDevice = bluetoothDevice.toAudioOutputDevice(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.DISCONNECTED)
        // A disconnect for an unknown device does nothing; the detach event carries the
        // DISCONNECTED copy, not the stored entry.
        connectedBluetoothDevices.firstOrNull { it.identifier == audioOutputDevice.identifier }?.let {
            connectedBluetoothDevices.remove(it)
            onAudioOutputDeviceDetached(audioOutputDevice)
        }
    }

    override fun onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        bluetoothHeadsetProxy = bluetoothHeadSet
        if (bluetoothHeadsetProxy!!.connectedDevices.isEmpty()) return
        // Sorting by a descending boolean puts the active device (true) first, so it is added and
        // attached before the others.
        bluetoothHeadsetProxy!!.connectedDevices.sortedByDescending { it == bluetoothHeadSet.getActiveDevice() }.forEach {
            // ACTIVE for the active device, or for every device when the proxy cannot report which
            // one is active.
            val audioOutputDevice = it.toAudioOutputDevice(
                if (bluetoothHeadsetProxy!!.canGetActiveDevice() && it != bluetoothHeadSet.getActiveDevice())
                    AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED
                else AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.ACTIVE
            )
            connectedBluetoothDevices.add(audioOutputDevice)
        }

        // Announces every entry in the set, including any that were already there before this
        // proxy arrived.
        connectedBluetoothDevices.forEach { onAudioOutputDeviceAttached(it) }
    }

    override fun onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        // Check that proxy has not been replaced before resetting
        if (bluetoothHeadsetProxy != bluetoothHeadSet) return
        // Observers are told of each removal before the set is emptied.
        connectedBluetoothDevices.forEach { onAudioOutputDeviceDetached(it) }
        connectedBluetoothDevices.clear()
    }

    override fun onBluetoothTurnedOff() {
        connectedBluetoothDevices.forEach { onAudioOutputDeviceDetached(it) }
        connectedBluetoothDevices.clear()
    }

    override fun onBluetoothTurnedOn() {
        // Devices return through onBluetoothHeadsetProxyProfileAvailable once the new proxy is
        // delivered.
        bluetoothHeadsetProfileProvider.getHeadsetProfileProxy()
    }

    override fun start() {
        super.start()
        // Replays known devices only if super.start() left the monitor RUNNING and the set has
        // entries.
        if (connectedBluetoothDevices.isEmpty() || state != AudioOutputDeviceMonitorState.RUNNING) return
        connectedBluetoothDevices.forEach { onAudioOutputDeviceAttached(it) }
    }

    override fun onScoAudioConnected() {} // no-op

    override fun onScoAudioDisconnected() {} // no-op

    override fun onBluetoothHeadsetProxyProfileUnavailable() {} // no-op
}

/*
 * Adjusts Bluetooth devices reported by the monitor before the inherited updater handles them. An
 * ACTIVE device is downgraded to CONNECTED only while both the routing strategy's default device
 * and the registry's current item are None. Every other device passes through unchanged.
 */
package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.bluetooth.BluetoothAdvancedAudioOutputMonitor
import com.privator.android_audiosession.router.strategy.RoutingStrategy

internal class BluetoothAudioOutputDeviceMonitorRegistryUpdater(
    audioOutputDeviceMonitor: BluetoothAdvancedAudioOutputMonitor,
    audioOutputDeviceRegistry: AudioOutputDeviceRegistry,
    private val routingStrategy: RoutingStrategy
) : AudioOutputDeviceMonitorRegistryUpdater<AudioOutputDevice.Bluetooth>(audioOutputDeviceMonitor, audioOutputDeviceRegistry) {

    /**
     * The status is written onto the passed device object itself, so anything holding that
     * instance sees the new value.
     */
    override fun onAudioOutputDeviceAttached(device: AudioOutputDevice.Bluetooth) {
        device.bluetoothConnectionStatus = if (device.bluetoothConnectionStatus == AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.ACTIVE && routingStrategy.defaultAudioOutputDevice is AudioOutputDevice.None && audioOutputDeviceRegistry.currentItem is AudioOutputDevice.None) { // An active device is marked as connected while no output device is selected
            AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED
        } else device.bluetoothConnectionStatus
        // Runs after the adjustment, so the superclass receives the device with its final status.
        super.onAudioOutputDeviceAttached(device)
    }
}

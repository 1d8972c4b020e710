package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitor
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver

/**
 * An observer that binds the passed monitor to a registry notifying the devices to it
 *
 * @param audioOutputDeviceMonitor The monitor to observe
 * @param audioOutputDeviceRegistry The registry to fill
 */
internal open class AudioOutputDeviceMonitorRegistryUpdater<T : AudioOutputDevice>(protected val audioOutputDeviceMonitor: AudioOutputDeviceMonitor<T>, protected val audioOutputDeviceRegistry: AudioOutputDeviceRegistry) : AudioOutputDeviceMonitorObserver<T> {

    /**
     * Binds to the monitor. After bind is executed it starts to receive the monitor events, notifying the registry with new changes
     */
    fun bind() = audioOutputDeviceMonitor.addObserver(this)

    /**
     * Unbinds from the monitor. After unbind is executed it stops to receive the monitor events
     */
    fun unbind() = audioOutputDeviceMonitor.removeObserver(this)

    /**
     * The registry follows the monitor's events. This can also run inside bind() when the monitor
     * reports a device that is already present.
     */
    override fun onAudioOutputDeviceAttached(device: T) {
        audioOutputDeviceRegistry.add(device)
    }

    /**
     * This may run for a device the registry does not hold, since each unplug broadcast sends a
     * detach.
     */
    override fun onAudioOutputDeviceDetached(device: T) {
        audioOutputDeviceRegistry.remove(device)
    }
}

/*
 * Callbacks an AudioOutputDeviceMonitor calls when a device of type T is attached or detached.
 */
package com.privator.android_audiosession.monitor

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Observer of an [AudioOutputDeviceMonitor]
 */
interface AudioOutputDeviceMonitorObserver<T : AudioOutputDevice> {

    fun onAudioOutputDeviceAttached(device: T)

    fun onAudioOutputDeviceDetached(device: T)
}

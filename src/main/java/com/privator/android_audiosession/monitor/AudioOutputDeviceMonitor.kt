package com.privator.android_audiosession.monitor

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Watches audio output devices of type [T] and tells its observers when one is attached or detached.
 */
interface AudioOutputDeviceMonitor<T : AudioOutputDevice> {

    val state: AudioOutputDeviceMonitorState

    fun addObserver(observer: AudioOutputDeviceMonitorObserver<T>)

    fun removeObserver(observer: AudioOutputDeviceMonitorObserver<T>)

    fun start()

    fun stop()
}

/*
 * Fans out attach and detach events for audio output devices of type T to a collection of
 * observers, but only while the monitor is running. The class is itself an observer, so events
 * passed to its two callbacks are relayed to every observer registered through addObserver. start
 * and stop do nothing but set the shared state that both callbacks check first.
 */
package com.privator.android_audiosession.monitor

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession
import com.calmevo.video_utils.observer.ObserverCollection

/**
 * Base audio output device monitor implementation
 *
 * @param T the type of output device
 *
 * @property observerCollection the [ObserverCollection] of [AudioOutputDeviceMonitorObserver]
 * @property state the state
 */
abstract class BaseAudioOutputDeviceMonitor<T : AudioOutputDevice>(
    internal var observerCollection: ObserverCollection<AudioOutputDeviceMonitorObserver<T>>
) : AudioOutputDeviceMonitor<T>, AudioOutputDeviceMonitorObserver<T> {

    /**
     * Begins STOPPED, so events that arrive before start() is called are ignored.
     */
    override var state: AudioOutputDeviceMonitorState = AudioOutputDeviceMonitorState.STOPPED

    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<T>) {
        observerCollection.add(observer)
        AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.onBluetoothHardwareTurnedOn | adding monitor observer $observer...")
    }

    override fun onAudioOutputDeviceAttached(device: T) {
        // While stopped the event is dropped, not buffered, so observers never hear of a device
        // attached during that time.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceAttached | on audio output device attached ${device.name}...")
        // The same device is passed to each registered observer in turn, on the caller's thread.
        observerCollection.forEach {
            AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceAttached | on audio output device attached ${device.name} notifying observer $it...")
            it.onAudioOutputDeviceAttached(device)
        }
    }

    override fun onAudioOutputDeviceDetached(device: T) {
        // Uses the same guard as the attach callback, so a detach seen while stopped is also lost.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceDetached | on audio output device detached ${device.name}...")
        observerCollection.forEach {
            AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceDetached | on audio output device detached ${device.name} notifying observer $it...")
            it.onAudioOutputDeviceDetached(device)
        }
    }

    override fun removeObserver(observer: AudioOutputDeviceMonitorObserver<T>) {
        observerCollection.remove(observer)
        AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.removeObserver | removing monitor observer $observer...")
    }

    override fun start() {
        // No past events are replayed on start; only later callbacks are forwarded.
        state = AudioOutputDeviceMonitorState.RUNNING
    }

    override fun stop() {
        state = AudioOutputDeviceMonitorState.STOPPED
    }
}

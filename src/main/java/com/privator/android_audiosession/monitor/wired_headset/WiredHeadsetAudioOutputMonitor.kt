/*
 * Tracks whether a wired headset is plugged in and reports it to observers as one WiredHeadset
 * device. Plug and unplug callbacks from the base receiver set an availability flag, and its
 * setter notifies each observer of an attach or a detach. Observers added while the headset is
 * present get an attach at once, and start repeats the attach to all observers once the monitor is
 * running.
 */
package com.privator.android_audiosession.monitor.wired_headset

import android.content.Context
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.session.AudioCallSession

/**
 * Wired headset audio output monitor that broadcasts the AudioOutputDevice.WiredHeadset
 *
 * @param applicationContext The context to monitor
 */
open class WiredHeadsetAudioOutputMonitor(applicationContext: Context) : BaseWiredHeadsetAudioOutputMonitor<AudioOutputDevice.WiredHeadset>(applicationContext) {

    /**
     * Is the wired headset available
     */
    internal var isWiredHeadsetAvailable: Boolean = false
        set(value) {
            field = value
            // This runs on every assignment, even an unchanged value, so repeated plugged
            // broadcasts send repeated attach calls.
            observerCollection.forEach { if (isWiredHeadsetAvailable) it.onAudioOutputDeviceAttached(wiredHeadsetAudioOutputDevice) else it.onAudioOutputDeviceDetached(wiredHeadsetAudioOutputDevice) }
        }

    /**
     * The wired headset audio output device
     */
    private val wiredHeadsetAudioOutputDevice = AudioOutputDevice.WiredHeadset()

    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<AudioOutputDevice.WiredHeadset>) {
        super.addObserver(observer)
        // Only the new observer is told, and only when the headset is already present.
        if (!isWiredHeadsetAvailable) return
        AudioCallSession.instance.logger?.info(2, message = "WiredHeadsetAudioOutputMonitor.start | notifying wired headset attached for observer $observer...")
        observer.onAudioOutputDeviceAttached(AudioOutputDevice.WiredHeadset())
    }

    override fun onWiredHeadsetPlugged() {
        isWiredHeadsetAvailable = true
    }

    override fun onWiredHeadsetUnplugged() {
        isWiredHeadsetAvailable = false
    }

    override fun start() {
        super.start()
        // Nothing is sent when the headset is absent or the base start did not leave the state
        // RUNNING.
        if (!isWiredHeadsetAvailable || state != AudioOutputDeviceMonitorState.RUNNING) return
        observerCollection.forEach {
            AudioCallSession.instance.logger?.info(2, message = "WiredHeadsetAudioOutputMonitor.start | notifying wired headset attached for observer $it...")
            it.onAudioOutputDeviceAttached(wiredHeadsetAudioOutputDevice)
        }
    }
}

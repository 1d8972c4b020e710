/*
 * Defines the contract for Bluetooth audio output routers, adding a lifecycle state and a way to
 * stop SCO audio to the general router and SCO listener contracts.
 */
package com.privator.android_audiosession.router.bluetooth

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener
import com.privator.android_audiosession.router.AudioOutputRouter

/**
 * Bluetooth audio output router
 *
 */
internal interface BluetoothAudioOutputRouter : AudioOutputRouter<AudioOutputDevice.Bluetooth>, OnSCOAudioStateUpdateListener {

    /**
     * State
     */
    enum class State {
        /**
         * A disposed router is never picked again by the API-aware router, which builds a fresh
         * one instead.
         */
        DISPOSED,
        IDLE,
        ROUTING
    }

    /**
     * State
     */
    val state: State

    /**
     * Stops the bluetooth device sco audio
     */
    fun stopScoAudio()

}

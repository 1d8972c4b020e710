package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

/**
 * Listener of the Bluetooth SCO audio state
 */
interface OnSCOAudioStateUpdateListener {

    fun onScoAudioConnected()

    fun onScoAudioDisconnected()
}

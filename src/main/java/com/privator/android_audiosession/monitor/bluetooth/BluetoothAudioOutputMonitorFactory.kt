package com.privator.android_audiosession.monitor.bluetooth

/**
 * Factory to abstract the creation of [BaseBluetoothAudioOutputMonitor]s.
 */
internal interface BluetoothAudioOutputMonitorFactory {
    /**
     * Creates a [BaseBluetoothAudioOutputMonitor].
     */
    fun create(): BaseBluetoothAudioOutputMonitor
}

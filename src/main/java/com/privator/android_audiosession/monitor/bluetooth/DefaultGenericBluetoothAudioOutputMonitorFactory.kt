package com.privator.android_audiosession.monitor.bluetooth

import android.content.Context

/**
 * Defautl factory to create a bluetooth generic audio output monitor.
 *
 * @param applicationContext The application context.
 */
internal class DefaultGenericBluetoothAudioOutputMonitorFactory(val applicationContext: Context) : BluetoothAudioOutputMonitorFactory {
    /**
     * Builds a new monitor on every call; nothing is cached or shared between calls.
     */
    override fun create(): BluetoothGenericAudioOutputMonitor =
        BluetoothGenericAudioOutputMonitor(applicationContext)
}

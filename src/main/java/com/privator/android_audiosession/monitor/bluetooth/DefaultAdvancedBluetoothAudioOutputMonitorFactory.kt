package com.privator.android_audiosession.monitor.bluetooth

import android.content.Context

/**
 * Default factory to create a bluetooth advanced audio output monitor.
 *
 * @param applicationContext The application context.
 */
internal class DefaultAdvancedBluetoothAudioOutputMonitorFactory(val applicationContext: Context) : BluetoothAudioOutputMonitorFactory {
    /**
     * Builds a new monitor on every call; nothing is cached or shared between calls.
     */
    override fun create(): BluetoothAdvancedAudioOutputMonitor =
        BluetoothAdvancedAudioOutputMonitor(applicationContext)
}

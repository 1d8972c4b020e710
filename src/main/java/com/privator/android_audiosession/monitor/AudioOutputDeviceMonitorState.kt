package com.privator.android_audiosession.monitor

/**
 * The state of an [AudioOutputDeviceMonitor]
 */
enum class AudioOutputDeviceMonitorState {
    RUNNING,
    STOPPED
}

/*
 * Callbacks for a wired headset being plugged in or unplugged.
 */
package com.privator.android_audiosession.monitor.wired_headset

/**
 * Listener of the [WiredHeadsetReceiver]
 */
interface WiredHeadsetReceiverListener {

    fun onWiredHeadsetPlugged()

    fun onWiredHeadsetUnplugged()
}

package com.privator.android_audiosession.monitor.wired_headset

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privator.android_audiosession.session.AudioCallSession

/**
 * Wired headset receiver
 */
class WiredHeadsetReceiver(val listener: WiredHeadsetReceiverListener) : BroadcastReceiver() {

    companion object {
        const val PARAM_STATE = "state"
        const val STATE_PLUGGED = 1
        const val STATE_UNPLUGGED = 0
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the state extra counts as unplugged. The sticky replay at
        // registration is handled like any other, so a headset unplugged while the receiver was
        // unregistered is detached.
        val state = intent.getIntExtra(PARAM_STATE, STATE_UNPLUGGED)

        AudioCallSession.instance.logger?.info(2, message = "WiredHeadsetReceiver.onReceive | receiving broadcast...")

        // State values other than 0 and 1 are ignored.
        when (state) {
            STATE_PLUGGED -> {
                listener.onWiredHeadsetPlugged()
                AudioCallSession.instance.logger?.info(2, message = "WiredHeadsetReceiver.onReceive | receiving broadcast: state plugged...")
            }
            STATE_UNPLUGGED -> {
                listener.onWiredHeadsetUnplugged()
                AudioCallSession.instance.logger?.info(2, message = "WiredHeadsetReceiver.onReceive | receiving broadcast: state unplugged...")
            }
        }
    }
}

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
        // A broadcast without the state extra counts as unplugged.
        val state = intent.getIntExtra(PARAM_STATE, STATE_UNPLUGGED)

        // The sticky replay at registration only reports a headset that is already plugged. An
        // unplugged replay would send a detach for a device that was never attached.
        if (isInitialStickyBroadcast && state == STATE_UNPLUGGED) return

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

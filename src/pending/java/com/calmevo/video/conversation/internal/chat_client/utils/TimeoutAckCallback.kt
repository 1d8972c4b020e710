package com.calmevo.video.conversation.internal.chat_client.utils

import com.calmevo.socket_io.client.AckWithTimeOut

class TimeoutAckCallback(
    private val block: (Any?) -> Unit,
    private val timeout: Long
) : AckWithTimeOut(timeout) {

    /**
     * Every acknowledgement's args go through od.l_2.Q before reaching block.
     */
    override fun onSuccess(vararg args: Any?) {
        block.invoke(od.l_2.Q(args))
    }
}

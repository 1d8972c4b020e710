package com.calmevo.video.conversation.internal.chat_client.utils

import com.calmevo.socket_io.client.AckWithTimeOut

class TimeoutAckCallback(
    private val block: (Any?) -> Unit,
    private val timeout: Long
) : AckWithTimeOut(timeout) {

    /**
     * Only the first argument of each acknowledgement reaches block.
     */
    override fun onSuccess(vararg args: Any?) {
        block.invoke(args.firstOrNull())
    }
}

package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.IncomingMessage
import com.calmevo.video.conversation.internal.chat_client.utils.mapWhileMatching
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkMessagesReadAction(private val channel: ChannelImpl, private val scope: CoroutineScope) : () -> Unit {
    override fun invoke() {
        val list: List<Message> = channel.messages.replayCache.lastOrNull()?.list ?: emptyList()

        val newCount = list.mapWhileMatching(
            IsRemoteMessagePredicate,
            IsDeliverableMessagePredicate
        ).sum()
        channel.updateUnreadCount(newCount)

        // Incoming messages after the first read one are marked as read, up to the next already read one
        val index = list.indexOfFirst(IsReadMessagePredicate)
        if (index == -1 || index == list.size - 1) return
        for (i in index + 1 until list.size) {
            val message = list[i]
            if (message is IncomingMessage) {
                if (message.state.value is Message.State.Read) break
                scope.launch(block = MarkMessageReadCoroutine(message))
            }
        }
    }

}

package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.IncomingMessage
import kotlinx.coroutines.CoroutineScope

internal class MarkMessageReadCoroutine(private val message: Message) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (message as IncomingMessage).emitState(Message.State.Read)
    }
}

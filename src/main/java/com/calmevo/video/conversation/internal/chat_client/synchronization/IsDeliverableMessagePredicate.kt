package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.IncomingMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.SendingMessage

internal object IsDeliverableMessagePredicate : (Message) -> Boolean {
    override fun invoke(message: Message): Boolean = (message is SendingMessage) || (message is IncomingMessage && message.state.value == Message.State.Received)
}

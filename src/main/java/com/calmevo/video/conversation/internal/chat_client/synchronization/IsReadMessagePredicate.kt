package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.IncomingMessage

internal object IsReadMessagePredicate : (Message) -> Boolean {
    override fun invoke(message: Message): Boolean = message is IncomingMessage && message.state.value == Message.State.Read
}

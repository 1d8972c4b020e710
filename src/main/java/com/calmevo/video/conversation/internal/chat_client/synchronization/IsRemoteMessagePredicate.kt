package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.IncomingMessage

internal object IsRemoteMessagePredicate : (Message) -> Int {
    override fun invoke(message: Message): Int = if (message is IncomingMessage) 1 else 0
}

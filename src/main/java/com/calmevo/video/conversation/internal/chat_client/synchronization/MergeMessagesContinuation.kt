package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.BaseMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.MessagesFetchRequest
import kotlin.jvm.internal.Ref

/**
 * Emits on the channel the collected messages that are not already present and completes
 * the request with them.
 */
internal class MergeMessagesContinuation(
    private val channel: ChannelImpl,
    private val messagesRef: Ref.ObjectRef<List<BaseMessage>>,
    private val request: MessagesFetchRequest
) {
    suspend fun merge() {
        val ids = (channel.messages.replayCache.lastOrNull()?.list ?: emptyList()).map { it.id }
        val newMessages = mutableListOf<BaseMessage>()
        messagesRef.element.forEach { message ->
            if (ids.contains(message.id)) return@forEach
            newMessages.add(message)
        }
        // The list is read again by the update, so an emission made after the id snapshot becomes
        // the base.
        channel.updateMessages { it + newMessages }
        // The request receives only the new messages, an empty list when all were present.
        request.completion.invoke(Result.success(newMessages))
    }
}

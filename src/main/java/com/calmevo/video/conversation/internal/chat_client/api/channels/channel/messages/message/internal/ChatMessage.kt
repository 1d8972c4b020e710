/*
 * Sealed message type with a single variant, My, whose defaults give each new instance a random
 * UUID id, the current time and its own state flow fixed at Created.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.Message
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Date
import java.util.UUID

internal sealed class ChatMessage : Message {
    internal data class My internal constructor(
        override val id: String = UUID.randomUUID().toString(),
        override val creator: ChatParticipant,
        override val content: Message.Content,
        override val creationDate: Date = Date(),
        override val state: StateFlow<Message.State> = MutableStateFlow(Message.State.Created)
    ) : ChatMessage()
}

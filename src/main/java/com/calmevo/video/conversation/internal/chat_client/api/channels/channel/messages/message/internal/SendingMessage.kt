/*
 * Outgoing message that adds nothing to BaseMessage except starting in Sending unless the caller
 * passes another state; later changes go through the inherited emitState.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.Message
import java.util.Date

internal class SendingMessage(
    id: String,
    creator: ChatParticipant,
    content: Message.Content,
    creationDate: Date,
    state: Message.State = Message.State.Sending
) : BaseMessage(
    id = id,
    creator = creator,
    content = content,
    creationDate = creationDate,
    state = state
)

/*
 * Message received from someone else, which the local user can mark as read by moving its
 * inherited state flow to Read.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.OtherMessage
import java.util.Date

internal class IncomingMessage(
    id: String,
    creator: ChatParticipant,
    content: Message.Content,
    creationDate: Date,
    state: Message.State
) : BaseMessage(
    id = id,
    creator = creator,
    content = content,
    creationDate = creationDate,
    state = state
), OtherMessage {

    override fun markAsRead() {
        // An already Read message returns early; otherwise tryEmit sets the value at once without
        // suspending.
        if (stateFlow.value == Message.State.Read) return
        stateFlow.tryEmit(Message.State.Read)
    }
}

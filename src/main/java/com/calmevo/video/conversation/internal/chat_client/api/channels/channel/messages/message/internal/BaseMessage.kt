/*
 * Base for messages whose identity, author, content and creation date are fixed while their state
 * can change: subclasses write the protected flow and everyone else reads it as a StateFlow.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.Message
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Date

internal abstract class BaseMessage(
    override val id: String,
    override val creator: ChatParticipant,
    override val content: Message.Content,
    override val creationDate: Date,
    state: Message.State
) : Message {

    /**
     * Starts null until a caller sets it.
     */
    var remoteId: String? = null

    protected val stateFlow = MutableStateFlow(state)

    override val state: StateFlow<Message.State> = stateFlow

    suspend fun emitState(state: Message.State) = stateFlow.emit(state)
}

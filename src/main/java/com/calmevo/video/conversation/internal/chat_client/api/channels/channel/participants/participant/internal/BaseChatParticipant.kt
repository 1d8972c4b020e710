/*
 * Participant whose presence and typing are each held in a MutableStateFlow exposed read-only,
 * with presence starting Offline and never logged in and typing starting Idle; display name and
 * image are public mutable flows that start null.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal

import android.net.Uri
import com.calmevo.video.contacts.CollaborationRestrictions
import com.calmevo.video.conversation.ChatParticipant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal open class BaseChatParticipant(
    override val userId: String,
    val channelId: String
) : ChatParticipant {

    private val stateFlow: MutableStateFlow<ChatParticipant.State> =
        MutableStateFlow(ChatParticipant.State.Joined.Offline(ChatParticipant.State.Joined.Offline.LastLogin.Never))

    override val state: StateFlow<ChatParticipant.State> = stateFlow

    private val typingFlow: MutableStateFlow<ChatParticipant.Event> =
        MutableStateFlow(ChatParticipant.Event.Typing.Idle)

    override val events: StateFlow<ChatParticipant.Event> = typingFlow

    override val restrictions = CollaborationRestrictions()

    override val displayName = MutableStateFlow<String?>(null)

    override val displayImage = MutableStateFlow<Uri?>(null)

    protected val mutableTypingFlow: MutableStateFlow<ChatParticipant.Event>
        get() = typingFlow

    /**
     * Counts collectors of the presence flow only, not of typing events.
     */
    fun getSubscriberCount() = stateFlow.subscriptionCount

    suspend fun emitState(state: ChatParticipant.State) {
        stateFlow.emit(state)
    }

    /**
     * A StateFlow drops values equal to the current one, so emitting the same event twice reaches
     * collectors once.
     */
    suspend fun emitEvent(event: ChatParticipant.Event) {
        typingFlow.emit(event)
    }
}

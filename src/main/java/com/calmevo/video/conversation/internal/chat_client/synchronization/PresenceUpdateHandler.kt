/*
 * Turns one participant's presence events into an emitted state and a stored last-seen time.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.BaseChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.toChatParticipantState
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresenceEvent
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase

internal class PresenceUpdateHandler(
    private val participant: ChatParticipant,
    private val database: ChatDatabase,
    private val serverId: String
) {

    /**
     * The state is emitted before the database write, and a date is passed on only for Offline
     * with LastLogin.At, so other states still store the user but update no joins.
     */
    suspend fun onPresenceEvent(event: UserPresenceEvent) {
        val state = event.toChatParticipantState()
        (participant as BaseChatParticipant).emitState(state)
        val lastSeen = ((state as? ChatParticipant.State.Joined.Offline)
            ?.lastLogin as? ChatParticipant.State.Joined.Offline.LastLogin.At)
            ?.date
        syncLastSeen(database, serverId, event.userId, lastSeen)
    }
}

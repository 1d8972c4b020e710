/*
 * Passes on only the presence events that belong to one participant.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresenceEvent
import kotlinx.coroutines.flow.FlowCollector

internal class UserPresenceFilterCollector(
    private val collector: FlowCollector<UserPresenceEvent>,
    private val participant: ChatParticipant
) : FlowCollector<UserPresenceEvent> {
    override suspend fun emit(value: UserPresenceEvent) {
        // Events for any other user are dropped silently, so the wrapped collector never sees
        // them.
        if (value.userId == participant.userId) collector.emit(value)
    }
}

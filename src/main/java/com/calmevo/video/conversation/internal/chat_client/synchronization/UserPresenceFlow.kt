/*
 * Wraps a presence event flow so that collecting it yields only one participant's events.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresenceEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserPresenceFlow(
    private val flow: Flow<UserPresenceEvent>,
    private val participant: ChatParticipant
) : Flow<UserPresenceEvent> {
    /**
     * Filtering happens on each collection: nothing is buffered, and every collect call collects
     * the upstream flow again.
     */
    override suspend fun collect(collector: FlowCollector<UserPresenceEvent>) =
        flow.collect(UserPresenceFilterCollector(collector, participant))
}

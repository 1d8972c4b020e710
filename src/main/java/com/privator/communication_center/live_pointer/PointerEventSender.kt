/*
 * Puts an event into the channel that the session keeps for streamId; if no channel is registered
 * for that stream, the !! throws.
 */
package com.privator.communication_center.live_pointer

import com.privator.communication_center.live_pointer.model.PointerEvent

internal suspend fun PointerEventSender(
    session: PointerListeningSession,
    streamId: String,
    event: PointerEvent
) {
    session.collectors[streamId]!!.send(event)
}

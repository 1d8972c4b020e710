/*
 * Forwards live-pointer callbacks from a call to the video event flow of the matching participant.
 * addPointerEventHandler builds one PointerListener, gives it an empty participant cache and
 * registers it with LivePointer. Each callback launches a coroutine on the given scope. The
 * coroutine checks the event's streamId against the publisher streams of the map from
 * disconnect(), then against the latestSubscriber streams of the map from connect(). The first
 * matching video events flow receives a MousePointer. The sender's CallParticipant is resolved by
 * userId, first from the cache and then from phoneCall's current participants.
 */
package com.calmevo.video.conference.internal.comm_center.call

import com.privator.communication_center.call.Call
import com.privator.communication_center.live_pointer.LivePointer
import com.privator.communication_center.live_pointer.PointerEventListener
import com.privator.communication_center.live_pointer.model.PointerEvent
import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.conference.internal.core_av.room.RoomConnection
import com.calmevo.video.conference.internal.core_av.room.streamAdapterRegistry
import com.calmevo.video.utils.logger.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Copies the percentages unchanged, so horizontalPercent 25 and verticalPercent 80 give
 * Position(25, 80), paired with the given participant and action.
 */
internal fun PointerEvent.toMousePointer(participant: CallParticipant, action: Input.Video.Event.Pointer.Action) = MousePointer(participant, Input.Video.Event.Pointer.Position(pointerPosition.horizontalPercent, pointerPosition.verticalPercent), action)

/**
 * participants is a userId-keyed cache owned by the caller; this listener fills it on demand and
 * reuses it for every later event.
 */
internal class PointerListener(private val priority: Int, private val scope: CoroutineScope, private val roomConnection: RoomConnection, private val participants: MutableMap<String, CallParticipant>, private val phoneCall: PhoneCall): PointerEventListener {

    override fun onPointerEvent(call: Call, pointerEvent: PointerEvent) {
        logger?.info(priority, message = "On new pointer event received...")
        logger?.debug(priority, message = "On new pointer event=${pointerEvent} received...")
        // The work runs in a coroutine because emitToVideo suspends, so this callback returns
        // without waiting for delivery.
        scope.launch {
            // the stream is looked up among the own streams first, then among the other participants' streams
            val myStreamsMap = roomConnection.disconnect()
            // Entries without a publisher or stream never match; if several match, only the first
            // in iteration order is notified.
            val myEntry = myStreamsMap.entries.firstOrNull { it.value.publisher?.stream?.streamId == pointerEvent.streamId }
            if (myEntry != null) {
                val myInput = myEntry.key.mutableVideo.value
                logger?.debug(priority, message = "Video=$myInput that needs to be notified for mouse event")
                emitToVideo(myInput?.events, pointerEvent)
                // Returning here means an event matched to an own stream is never also sent to
                // another participant's video.
                return@launch
            }
            val otherStreamsMap = roomConnection.connect()
            // Only latestSubscriber is compared, so an earlier subscription with this streamId is
            // not matched.
            val otherEntry = otherStreamsMap.entries.firstOrNull { it.value.latestSubscriber?.stream?.streamId == pointerEvent.streamId }
            if (otherEntry != null) {
                val otherInput = otherEntry.key.video.value
                logger?.debug(priority, message = "Video=$otherInput that needs to be notified for mouse event")
                // The events flow is cast to MutableSharedFlow so that emitToVideo can emit into
                // it.
                emitToVideo(otherInput?.events as MutableSharedFlow<Input.Video.Event>?, pointerEvent)
            }
        }
    }

    // Follows the same lookup as onPointerEvent, but the emitted pointer carries the Idle action
    // instead of the default Move.
    override fun onPointerIdle(call: Call, lastPointerEvent: PointerEvent) {
        logger?.info(priority, message = "On pointer idle event received...")
        logger?.debug(priority, message = "On pointer idle event=${lastPointerEvent} received...")
        scope.launch {
            // the stream is looked up among the own streams first, then among the other participants' streams
            val myStreamsMap = roomConnection.disconnect()
            val myEntry = myStreamsMap.entries.firstOrNull { it.value.publisher?.stream?.streamId == lastPointerEvent.streamId }
            if (myEntry != null) {
                val myInput = myEntry.key.mutableVideo.value
                logger?.debug(priority, message = "Video=$myInput that needs to be notified for mouse event")
                emitToVideo(myInput?.events, lastPointerEvent, Input.Video.Event.Pointer.Action.Idle)
                return@launch
            }
            val otherStreamsMap = roomConnection.connect()
            val otherEntry = otherStreamsMap.entries.firstOrNull { it.value.latestSubscriber?.stream?.streamId == lastPointerEvent.streamId }
            if (otherEntry != null) {
                val otherInput = otherEntry.key.video.value
                logger?.debug(priority, message = "Video=$otherInput that needs to be notified for mouse event")
                emitToVideo(otherInput?.events as MutableSharedFlow<Input.Video.Event>?, lastPointerEvent, Input.Video.Event.Pointer.Action.Idle)
            }
        }
    }

    private suspend fun emitToVideo(events: MutableSharedFlow<Input.Video.Event>?, event: PointerEvent, action: Input.Video.Event.Pointer.Action = Input.Video.Event.Pointer.Action.Move) {
        if (events == null) return
        // A participant found by findParticipant is stored under its userId, so later events from
        // that user hit the cache. If no one matches, nothing is cached and the event is dropped,
        // and the lookup runs again on the next event.
        val participant = participants[event.requester.userId] ?: findParticipant(event.requester.userId)?.also { participants[it.userId] = it } ?: return
        event.toMousePointer(participant, action).also {
            // emit may suspend, depending on the flow's buffer and its subscribers.
            events.emit(it)
            logger?.debug(priority, message = "Video of Participant=$participant notified of a new event=$it")
        }
    }

    // This throws if "me" is null; an id that no participant has, such as one who already left,
    // gives null.
    private fun findParticipant(userId: String): CallParticipant? = phoneCall.callParticipants.value.me!!.takeIf { it.userId == userId } ?: phoneCall.callParticipants.value.others.firstOrNull { it.userId == userId }
}

/**
 * Each call creates a fresh cache and listener, so cached participants are not shared between
 * registrations.
 */
internal fun Call.addPointerEventHandler(phoneCall: PhoneCall, scope: CoroutineScope) {
    logger?.info(16384, message = "Add pointer event handler to call...")
    val cachedParticipants = mutableMapOf<String, CallParticipant>()
    val pointerEventListener = PointerListener(16384, scope, phoneCall.streamAdapterRegistry, cachedParticipants, phoneCall)
    LivePointer.startListeningToPointerEvents(this, pointerEventListener)
}

/*
 * Turns "stream:cursor:move" custom events of one call into pointer events and routes them per
 * requester, and constructing it registers it on the call. Each event is decoded on a background
 * scope, its sender alias is resolved among the call's participants, and its offsets are converted
 * to clamped percentages. The result goes to the handler session, which keeps one channel and
 * collector per user.
 */
package com.privator.communication_center.live_pointer.utils

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.live_pointer.LivePointerHandler
import com.privator.communication_center.live_pointer.PointerEventSender
import com.privator.communication_center.live_pointer.PointerFlowCollector
import com.privator.communication_center.live_pointer.model.CommunicationCenterPointerEvent
import com.privator.communication_center.live_pointer.model.PointerEvent
import com.privator.communication_center.live_pointer.model.PointerPosition
import com.calmevo.video_core_av.utils.extensions.json

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

internal abstract class PointerEventObserver(
    val call: Call,
) : OnCustomEventObserver {

    /**
     * CoroutineScopeFactory builds this on the first event only, and that one scope then serves
     * every later event of this observer.
     */
    private val scope by lazy(CoroutineScopeFactory)

    final override val eventNames: List<String> = listOf("stream:cursor:move")

    init {
        call.addCustomEventObserver(this)
    }

    final override fun onEventReceived(
        event: CustomEvent,
        success: (Any?) -> Unit,
        error: (Any?, Any?) -> Unit,
    ) {
        // Work runs on the scope, so this method returns before any decoding or dispatch happens.
        scope.launch {
            // An event whose data is null or does not decode to this payload is ignored.
            val internalPointerEvent = runCatching {
                json.decodeFromString<CommunicationCenterPointerEvent>(
                    event.data!!.toString(),
                )
            }.getOrNull() ?: return@launch
            // userAlias must match a participant of this call, or the event is ignored.
            val participant = call.participants.getParticipant(internalPointerEvent.userAlias) ?: return@launch
            val pointerEvent = PointerEvent(
                call = call,
                requester = participant,
                streamId = internalPointerEvent.streamId,
                pointerPosition = PointerPosition(
                    horizontalPercent = ((internalPointerEvent.relativeX * 100) / internalPointerEvent.videoWidth).coerceIn(0f, 100f),
                    verticalPercent = ((internalPointerEvent.relativeY * 100) / internalPointerEvent.videoHeight).coerceIn(0f, 100f)
                )
            )
            // Concrete subclasses must be LivePointerHandler, or this cast throws.
            val self = (this@PointerEventObserver as LivePointerHandler)
            val session = self.pointerHandler
            val requesterId = pointerEvent.requester.userId
            // One channel per requester userId: the first event from a user creates an unbounded
            // channel and starts its collector in the session's worker scope, and later events
            // reuse the stored entry.
            val channel = session.collectors.getOrPut(requesterId) {
                val channel = Channel<PointerEvent>(Channel.UNLIMITED)
                session.workerScope.launch {
                    PointerFlowCollector(
                        source = channel,
                        session = session,
                        lastEventRef = Ref.ObjectRef()
                    )
                }
                channel
            }
            // Launched for every event, whether or not the channel was just created.
            session.workerScope.launch { PointerEventSender(session, requesterId, pointerEvent) }
        }
    }

    companion object
}

/*
 * Turns one channel of pointer events into listener callbacks on the session's main scope. The
 * flow returned by sampleListener forwards events at the sampling period, and a debounce on that
 * flow reports idle. The shared lastEventRef holds the last forwarded event so that both stages
 * agree on it.
 */
package com.privator.communication_center.live_pointer

import com.privator.communication_center.live_pointer.model.PointerEvent
import com.privator.communication_center.live_pointer.utils.sampleListener
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal suspend fun PointerFlowCollector(source: Channel<PointerEvent>, session: PointerListeningSession, lastEventRef: Ref.ObjectRef<PointerEvent>) {

    val samplingPeriod = session.samplingPeriod
    val idleTimeout = session.idleTimeout

    // consumeAsFlow lets the channel be collected only once, and collect suspends until the
    // channel is closed, as removeObservers in LivePointer does.
    source.consumeAsFlow()
        // Forward sampled events, signalling idle on the previous stream when the stream changes
        .sampleListener(samplingPeriod) { pointerEvent ->
            session.scope.launch {
                val lastEvent = lastEventRef.element
                // When the stream changes, the previous stream's last event gets onPointerIdle
                // before the new event is delivered.
                if (lastEvent != null && lastEvent.streamId != pointerEvent.streamId) session.listener.onPointerIdle(session.call, lastEvent)
                lastEventRef.element = pointerEvent
                session.listener.onPointerEvent(session.call, pointerEvent)
            }
        }
        // Idle state collector
        .debounce(if (idleTimeout == null || idleTimeout <= 0) 1L else idleTimeout)
        .collect { pointerEvent ->
            session.scope.launch {
                // Reports idle only if this event still equals the last forwarded one, so it does
                // not repeat the idle already sent on a stream change.
                if (lastEventRef.element == pointerEvent) session.listener.onPointerIdle(session.call, pointerEvent)
            }
        }
}

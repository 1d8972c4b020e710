package com.privator.communication_center.live_pointer.utils

import com.privator.communication_center.live_pointer.model.PointerEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.sample

class SampledEventCollector(
    private val flow: Flow<PointerEvent>,
    private val timeoutMillis: Long?,
    private val handler: (PointerEvent) -> Unit,
) {
    suspend fun collectSampled(collector: FlowCollector<PointerEvent>) {
        // A missing or non-positive timeout falls back to 1 ms
        val sampleTimeoutMillis = timeoutMillis?.takeIf { it > 0L } ?: 1L
        // sample emits only the newest event in each period, so earlier moves within that period
        // are dropped.
        flow
            .sample(sampleTimeoutMillis)
            .collect(ForwardingCollector(handler, collector))
    }
}

/** The events of this flow sampled every [period] ms (1 ms when null or not positive), each handed to [handler] as it passes. */
fun Flow<PointerEvent>.sampleListener(period: Long?, handler: (PointerEvent) -> Unit): Flow<PointerEvent> =
    flow { SampledEventCollector(this@sampleListener, period, handler).collectSampled(this) }

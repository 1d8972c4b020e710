/*
 * Filters a terms-state flow down to Agreed states by wrapping each collector in a Collector that
 * drops the rest.
 */
package com.privator.communication_center.call_client

import com.calmevo.video_networking.connector.Terms
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserAuthErrorAgreedFilter15(private val upstream: Flow<Terms.State>) : Flow<Terms.State> {

    override suspend fun collect(collector: FlowCollector<Terms.State>) = upstream.collect(Collector(collector))

    private class Collector(private val downstream: FlowCollector<Terms.State>) : FlowCollector<Terms.State> {

        override suspend fun emit(value: Terms.State) {
            // The early return skips the value entirely. Downstream emit runs only for Agreed
            // states, in upstream order.
            if (value !is Terms.State.Agreed) return
            downstream.emit(value)
        }
    }
}

/*
 * Wraps a terms-state flow so that collectors receive only Agreed states. Every other state is
 * silently dropped.
 */
package com.privator.communication_center.call_client

import com.calmevo.video_networking.connector.Terms
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserAuthErrorAgreedFilter13(private val upstream: Flow<Terms.State>) : Flow<Terms.State> {

    override suspend fun collect(collector: FlowCollector<Terms.State>) = upstream.collect(Collector(collector))

    private class Collector(private val downstream: FlowCollector<Terms.State>) : FlowCollector<Terms.State> {

        override suspend fun emit(value: Terms.State) {
            // A non-Agreed value returns without emitting, so the upstream keeps flowing but
            // downstream sees nothing.
            if (value !is Terms.State.Agreed) return
            downstream.emit(value)
        }
    }
}

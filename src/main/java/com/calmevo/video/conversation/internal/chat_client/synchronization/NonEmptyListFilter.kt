package com.calmevo.video.conversation.internal.chat_client.synchronization

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits only lists that contain at least one element
 */
class NonEmptyListFilter(private val collector: FlowCollector<List<Any>>) : FlowCollector<List<Any>> {

    /**
     * Empty lists are dropped, so the downstream collector never receives one.
     */
    override suspend fun emit(value: List<Any>) {
        if (value.isNotEmpty())
            collector.emit(value)
    }
}

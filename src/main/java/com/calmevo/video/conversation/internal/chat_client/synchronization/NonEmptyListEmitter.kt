package com.calmevo.video.conversation.internal.chat_client.synchronization

import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyListEmitter(private val collector: FlowCollector<List<Any?>>) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        if (value.isEmpty()) return
        collector.emit(value)
    }
}

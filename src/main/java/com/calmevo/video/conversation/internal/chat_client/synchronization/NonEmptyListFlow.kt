package com.calmevo.video.conversation.internal.chat_client.synchronization

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyListFlow(private val original: Flow<List<*>>) : Flow<List<*>> {
    override suspend fun collect(collector: FlowCollector<List<*>>) {
        original.collect(NonEmptyListEmitter(collector))
    }
}

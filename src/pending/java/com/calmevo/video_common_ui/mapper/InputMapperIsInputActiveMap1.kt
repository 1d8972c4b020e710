package com.calmevo.video_common_ui.mapper

import com.calmevo.video.conference.Input
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the first input of the requested type, or null when the set holds none
private class InputMapperIsInputActiveMap1<T : Input>(
    private val source: Flow<Set<Input>>,
    private val type: Class<T>
) : Flow<T?> {
    override suspend fun collect(collector: FlowCollector<T?>) {
        source.collect(object : FlowCollector<Set<Input>> {
            override suspend fun emit(value: Set<Input>) {
                // The isInstance check and cast keep the result typed as T; when several inputs
                // match, set iteration order decides which one is emitted.
                return collector.emit(value.firstOrNull { type.isInstance(it) }?.let { type.cast(it) })
            }
        })
    }
}

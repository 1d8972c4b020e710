package com.calmevo.video_common_ui.mapper

import com.calmevo.video.conference.Input
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class InputMapperIsInputActiveMap2(private val source: Flow<Input.State?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(object : FlowCollector<Input.State?> {
            override suspend fun emit(value: Input.State?) {
                // Every state other than Active, including null from a missing input, maps to
                // false.
                collector.emit(value is Input.State.Active)
            }
        })
    }
}

package com.calmevo.video_common_ui.mapper

import com.calmevo.video.conference.Input
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class InputMapperToAudioInputMapNotNull1(private val source: Flow<Set<Input>>) : Flow<Input.Audio> {
    override suspend fun collect(collector: FlowCollector<Input.Audio>) {
        source.collect(object : FlowCollector<Set<Input>> {
            override suspend fun emit(value: Set<Input>) {
                val destination: MutableList<Input.Audio> = ArrayList()
                for (element in value) {
                    if (element is Input.Audio) destination.add(element)
                }
                // A set without an audio input emits nothing rather than null; when several exist,
                // only the first in set iteration order is emitted.
                destination.firstOrNull()?.let {
                    return collector.emit(it)
                }
            }
        })
    }
}

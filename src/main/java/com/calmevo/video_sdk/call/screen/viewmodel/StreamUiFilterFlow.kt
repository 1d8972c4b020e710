package com.calmevo.video_sdk.call.screen.viewmodel

import com.calmevo.video_sdk.call.stream.model.StreamUi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Represents a Flow of StreamUi lists.
// It collects a List<StreamUi> flow and transforms it to emit List<StreamUi> where in the
// list there is not the screen share stream
internal class StreamUiFilterFlow(private val source: Flow<List<StreamUi>>) : Flow<Any?> {
    /**
     * Each upstream list yields exactly one downstream list, which is empty when it held only the
     * screen share stream.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = source.collect(StreamUiFilterCollector(collector))
}

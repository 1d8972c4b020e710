package com.calmevo.video_sdk.call.screen.viewmodel

import com.calmevo.video_sdk.call.stream.model.StreamUi
import kotlinx.coroutines.flow.FlowCollector

// Filters the stream list removing the screen share stream from there
internal class StreamUiFilterCollector<T>(private val collector: FlowCollector<Any?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Drops every stream whose id is exactly "screenshare". An empty or unmatched list is
        // still emitted.
        val reducedList = (value as List<StreamUi>).filterNot {
            it.id == "screenshare"
        }
        collector.emit(reducedList)
    }
}

package com.calmevo.video_sdk.call.screen.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import nd.x_2

// Represents a Flow of List<T> that collects x_2 events with List<T> events inside.
// It collects a x_2<List<T>> flow and transforms it to emit List<T> events
internal class ListFlow(private val source: Flow<x_2<List<*>>>) : Flow<Any?> {
    /**
     * Each collect starts a fresh collection of source, giving one list per x_2 event.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = source.collect(ListCollector(collector))
}

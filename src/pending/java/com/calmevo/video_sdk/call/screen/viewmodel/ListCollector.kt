package com.calmevo.video_sdk.call.screen.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import nd.x_2

// Collects a x_2<List<T>> and emits the list of Ts
internal class ListCollector<T>(private val collector: FlowCollector<Any?>) : FlowCollector<T> {
    /**
     * A value that is not an x_2, or whose b() is not a List, fails the cast.
     */
    override suspend fun emit(value: T) = collector.emit((value as x_2<*>).b() as List<*>)
}

/*
 * Wraps a MutableSharedFlow that replays one item and buffers 100 more, seeded with the initial
 * value, so it can serve as both a StateFlow and a MutableSharedFlow. The value getter reads the
 * last replayed item, and the setter emits only values unequal to the last one set; both hold a
 * mutex and block the calling thread. emit and tryEmit go straight to the inner flow and skip the
 * equality check.
 */
package com.calmevo.video_utils

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared flow that replays its latest value and also exposes it like a state flow
 */
internal class MutableSharedStateFlow<T>(initialValue: T) : StateFlow<T>, MutableSharedFlow<T> {

    /**
     * After resetReplayCache empties the cache, last() throws NoSuchElementException.
     */
    override var value : T
        get() = runBlocking { mutex.withLock { flow.replayCache.last() } }
        set(value) {
            runBlocking {
                mutex.withLock {
                    // only distinct values are emitted
                    if (value != lastValue) {
                        lastValue = value
                        flow.emit(value)
                    }
                }
            }
        }

    override val subscriptionCount: StateFlow<Int>
        get() = flow.subscriptionCount

    override val replayCache: List<T>
        get() = flow.replayCache

    override fun resetReplayCache() {
        flow.resetReplayCache()
    }

    override suspend fun emit(value: T) {
        flow.emit(value)
    }

    override fun tryEmit(value: T): Boolean {
        return flow.tryEmit(value)
    }

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        flow.collect(collector)
    }

    /**
     * Seeding succeeds because the flow has no collectors yet and the replay slot is free.
     */
    private val flow = MutableSharedFlow<T>(replay = 1, extraBufferCapacity = 100).apply { tryEmit(initialValue) }
    private var lastValue = initialValue
    private val mutex = Mutex()
}

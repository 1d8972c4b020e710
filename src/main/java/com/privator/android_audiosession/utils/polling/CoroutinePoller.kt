/*
 * Emits Unit ticks as a Flow, suspending for the delay between them, until close clears the flag
 * that poll sets; one flow is built and reused.
 */
package com.privator.android_audiosession.utils.polling

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Poller implementation which uses coroutines
 */
internal class CoroutinePoller : Poller {

    private var isClosed: Boolean = true

    private var currentFlow : Flow<Unit>? = null

    override fun close() {
        isClosed = true
    }

    override fun poll(delay: Long) : Flow<Unit> {
        isClosed = false
        return currentFlow ?: flow {
            // Checked once per loop, so close ends collection after the pending delay.
            while (!isClosed) {
                emit(Unit)
                delay(delay)
            }
        }.also { currentFlow = it }
    }
}

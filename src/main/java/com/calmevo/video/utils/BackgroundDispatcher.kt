/*
 * Coroutine dispatcher that hands every block to its own thread pool instead of the shared
 * Dispatchers pools. The pool keeps three threads and grows without limit under load.
 */
package com.calmevo.video.utils

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

internal object BackgroundDispatcher : CoroutineDispatcher() {
    private val threadFactory = object : ThreadFactory {
        private val threadCounter = AtomicInteger(0)
        // Threads are named with a counter that starts at 1, such as worker-1 and worker-2.
        private fun nextName(): String = "BackgroundDispatcher-worker-" + threadCounter.incrementAndGet()
        override fun newThread(runnable: Runnable): Thread = Thread(runnable, nextName())
    }

    /**
     * A SynchronousQueue holds no tasks, so each dispatch either takes an idle thread or starts a
     * new one. Threads above the three core ones end after 60 seconds idle.
     */
    private val executor = ThreadPoolExecutor(
        3,
        Integer.MAX_VALUE,
        60,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        threadFactory
    )

    private val dispatcher = executor.asCoroutineDispatcher()

    /**
     * Lets callers write Dispatchers.forScope() to get this dispatcher.
     */
    fun Dispatchers.forScope() = BackgroundDispatcher

    override fun dispatch(context: CoroutineContext, block: Runnable): Unit = dispatcher.dispatch(context, block)
}

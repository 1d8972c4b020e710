package com.calmevo.video_utils

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadPoolExecutor

/**
 * Runs tasks on [executor] and keeps each one until it is done, so the pending ones can be
 * cancelled together.
 */
class ExecutorCancellableCompletionService<V, E : Executor>(val executor: E) : Executor {
    private val pending: MutableSet<Future<*>> = ConcurrentHashMap.newKeySet()

    fun submit(task: Callable<V?>): Future<V?> = enqueue(task)

    override fun execute(command: Runnable) {
        enqueue(Executors.callable(command))
    }

    /**
     * Cancels every task that has not run yet; a running task is not interrupted.
     */
    fun cancelAll() {
        pending.toList().forEach { it.cancel(false) }
    }

    /**
     * Drops the cancelled tasks from the queue of a [ThreadPoolExecutor].
     */
    fun purge() {
        (executor as? ThreadPoolExecutor)?.purge()
    }

    private fun <R> enqueue(task: Callable<R>): Future<R> {
        val future = object : FutureTask<R>(task) {
            override fun done() {
                pending.remove(this)
            }
        }
        pending.add(future)
        executor.execute(future)
        return future
    }
}

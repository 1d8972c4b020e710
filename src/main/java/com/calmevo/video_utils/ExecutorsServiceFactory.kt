/*
 * Adapts Android handlers into Executor objects and wraps executors in
 * ExecutorCancellableCompletionService instances. The create overloads differ only in which
 * executor wrapper they build, and each wrapper's execute posts the task to its handler.
 */
package com.calmevo.video_utils

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import java.util.concurrent.Executor

object ExecutorsServiceFactory {
    class HandlerExecutor(val handler: Handler) : Executor {
        override fun execute(r: Runnable) {
            handler.post(r)
        }
    }

    class WeakHandlerExecutor(val handler: WeakHandler) : Executor {
        override fun execute(r: Runnable) {
            handler.post(r)
        }
    }

    /**
     * Built on first access; createAsync makes posted messages asynchronous, so synchronization
     * barriers on the main looper do not hold them back.
     */
    val mainExecutor: HandlerExecutor by lazy {
        HandlerExecutor(
            HandlerCompat.createAsync(
                Looper.getMainLooper()
            )
        )
    }

    /**
     * @param handler The handler to post the completable tasks on.
     * @return A new instance of [ExecutorCancellableCompletionService].
     */
    fun <V>create(handler: Handler): ExecutorCancellableCompletionService<V, HandlerExecutor> =
        ExecutorCancellableCompletionService(HandlerExecutor(handler))

    fun <V>create(handler: WeakHandler): ExecutorCancellableCompletionService<V, WeakHandlerExecutor> =
        ExecutorCancellableCompletionService(WeakHandlerExecutor(handler))

    fun <V, E : Executor>create(executor: E): ExecutorCancellableCompletionService<V, E> =
        ExecutorCancellableCompletionService(executor)

    /**
     * Reuses the lazily built mainExecutor, so completion tasks run on the main looper.
     */
    val mainExecutorService: ExecutorCancellableCompletionService<Any, HandlerExecutor> by lazy {
        create(
            mainExecutor
        )
    }
}

package com.calmevo.video.utils.extensions

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking

/**
 * Await a Job result
 *
 * @param action the action to be performed upon success or error
 * @return a disposable object
 */
suspend fun <T> Deferred<T>.awaitResult(action: (Result<T>) -> Unit): DisposableHandle {
    // The handler runs once this Deferred completes. getCompleted is only read when no error was
    // passed, and a cancellation arrives as a failure.
    return invokeOnCompletion { error ->
        if (error != null) action(Result.failure(error))
        else action(Result.success(getCompleted()))
    }.also {
        // join suspends the caller until this Deferred completes, so the handle is returned only
        // after completion.
        join()
    }
}

/**
 * Creates a new childScope
 *
 * @param name the name of the scope
 * @return the child scope
 */
fun CoroutineScope.childScope(name: String): CoroutineScope =
    CoroutineScope(SupervisorJob(coroutineContext[Job])) + CoroutineName(name)

/**
 * Launch a coroutine that runs the block blocking its thread
 *
 * @param block the block to run
 */
fun CoroutineScope.launchBlocking(block: suspend () -> Unit): Job {
    return launch {
        // runBlocking holds the launching thread until block finishes. It has no parent Job, so
        // cancelling the returned Job does not cancel block.
        runBlocking {
            block()
        }
    }
}

/**
 * Create a new child scope that executes tasks on a single-threaded executor
 *
 * @param name the name of the scope
 * @return the serial child scope
 */
fun CoroutineScope.serialChildScope(name: String): CoroutineScope {
    // The SupervisorJob is a child of this scope's Job: cancelling the parent cancels it, but one
    // failing child does not cancel its siblings.
    val childScope = childScope(name)
    // One thread means tasks run one at a time, in submission order.
    val executor = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    childScope.coroutineContext[Job]?.invokeOnCompletion { executor.close() }
    return childScope + executor
}

package com.calmevo.video_core_av.utils.extensions

import com.calmevo.video_utils.ExecutorCancellableCompletionService
import com.calmevo.video_utils.ExecutorsServiceFactory
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@Volatile
private var workerThread: Thread? = null

/**
 * The one thread that WebRTC objects (factory, peer connections, streams, capturers) are used on.
 */
private val worker = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "CoreAV-WebRTC").also { workerThread = it }
}

/**
 * Runs [block] on the WebRTC worker thread and waits for its value; an exception thrown by the
 * block is rethrown here. Called from the worker thread itself, the block runs at once, so the
 * runners can be nested.
 */
fun <T> executeBlocking(block: () -> T): T {
    if (Thread.currentThread() === workerThread) return block()
    return try {
        worker.submit(Callable { block() }).get()
    } catch (e: ExecutionException) {
        throw e.cause ?: e
    }
}

fun <T> blockingCall(block: () -> T): T = executeBlocking(block)

fun <T> blocking(block: () -> T): T = executeBlocking(block)

fun <T> block(block: () -> T): T = executeBlocking(block)

fun <T> blockingExecute(block: () -> T): T = executeBlocking(block)

fun <T> runBlocking(block: () -> T): T = executeBlocking(block)

fun runSync(block: () -> Unit) = executeBlocking(block)

fun <T> runSyncForResult(block: () -> T): T = executeBlocking(block)

/**
 * Runs [block] on the WebRTC worker thread; a failure of the block is dropped.
 */
fun executeSafely(block: () -> Unit) {
    runCatching { executeBlocking(block) }
}

/**
 * An executor whose tasks run on the WebRTC worker thread while the caller waits.
 */
fun blockingExecutor(): Executor = blockingExecutor

private val blockingExecutor = Executor { executeBlocking { it.run() } }

private val roomExecutor: ExecutorCancellableCompletionService<Any, ThreadPoolExecutor> by lazy {
    ExecutorsServiceFactory.create(
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { runnable ->
            Thread(runnable, "CoreAV-Room")
        }
    )
}

/**
 * The serial executor shared by the rooms: tasks are queued and run one at a time, in order.
 */
fun getExecutor(): ExecutorCancellableCompletionService<Any, ThreadPoolExecutor> = roomExecutor

/**
 * Queues [block] on the room executor and returns at once.
 */
fun execute(block: () -> Unit) = getExecutor().execute(block)

/**
 * A new completion service that runs its tasks on the main thread.
 */
fun createCompletionService(): ExecutorCancellableCompletionService<Any, ExecutorsServiceFactory.HandlerExecutor> =
    ExecutorsServiceFactory.create(ExecutorsServiceFactory.mainExecutor)

fun newCompletionService(): ExecutorCancellableCompletionService<Any, ExecutorsServiceFactory.HandlerExecutor> =
    createCompletionService()

/*
 * Tracks a chat session's connection state and refreshes its access token through the supplied
 * provider. State goes out on a replay-one shared flow. refreshAccessToken cancels any pending
 * refresh, counts an attempt and drives requestAccessToken, which asks the provider at most three
 * times with growing delays and marks an authentication state before each try. onConnected and
 * disconnect publish their states and reset both counters, so the backoff derived from
 * attemptCount starts again at zero.
 */
package com.calmevo.video.conversation.internal.chat_client.client

import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.MutableSharedStateFlow
import com.calmevo.video_utils.logging.PriorityLogger
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal data class ChatClientSession(
    val userId: String,
    val accessTokenProvider: suspend (Date) -> Result<String>,
    private val scope: CoroutineScope,
    val logger: PriorityLogger?
) {

    private val tag = "ChatSession"

    /**
     * Replay of one keeps the latest state readable through replayCache, which is empty until
     * something has been emitted.
     */
    private val stateFlow: MutableSharedFlow<Connector.State> = MutableSharedFlow(1)

    val state: SharedFlow<Connector.State> = stateFlow

    private val accessTokenFlow: MutableSharedStateFlow<String?> = MutableSharedStateFlow(null)

    private val accessTokenStateFlow: StateFlow<String?> = accessTokenFlow

    /**
     * Deferred of the refresh in progress; cancelling it also cancels its request coroutine
     * through the completion handler set in refreshAccessToken.
     */
    private var tokenJob: CompletableDeferred<Result<String>>? = null

    /**
     * Counts refreshAccessToken calls since the last onConnected or disconnect; it sets the
     * backoff and the attempt number carried by emitted authentication states.
     */
    private var attemptCount = 0

    /**
     * Provider tries within the current refresh: zeroed when a refresh starts, raised before each
     * try, and requestAccessToken gives up once it reaches three.
     */
    private var authRefreshCount = 0

    // Exponential backoff between refresh attempts, capped after the third one
    fun backoffMillis(): Long = when (attemptCount) {
        0 -> 0L
        in 1..3 -> 3.0.pow(attemptCount).toLong() * TimeUnit.SECONDS.toMillis(1L) + randomJitterMillis()
        else -> MAX_BACKOFF_MILLIS + randomJitterMillis()
    }

    fun onConnected() {
        // Emitting in a launched coroutine keeps this function non-suspending, so the log line can
        // appear before the new state reaches collectors.
        scope.launch { stateFlow.emit(Connector.State.Connected) }
        logger?.verbose(4096, tag, "$tag changed state to: ${Connector.State.Connected}")
        authRefreshCount = 0
        attemptCount = 0
    }

    fun disconnect(reason: String) {
        val newState = Connector.State.Disconnected.Error.Unknown(reason)
        scope.launch { stateFlow.emit(newState) }
        logger?.error(4096, tag, "$tag changed state to: $newState")
        authRefreshCount = 0
        attemptCount = 0
    }

    suspend fun refreshAccessToken(): Result<String> {
        tokenJob?.cancel()
        attemptCount++
        return CompletableDeferred<Result<String>>().also {
            tokenJob = it
            authRefreshCount = 0
            // coroutineScope returns only after the request coroutine ends; if a newer refresh
            // cancels this deferred, await throws CancellationException.
            coroutineScope {
                val request = launch { requestAccessToken(it) }
                it.invokeOnCompletion { request.cancel() }
            }
        }.await()
    }

    private suspend fun requestAccessToken(deferred: CompletableDeferred<Result<String>>) {
        // Trace: try one waits 0 ms, try two 1000 ms plus jitter, try three 4000 ms plus jitter;
        // after three failures the count is 3 and the deferred completes with a failure.
        when (authRefreshCount) {
            3 -> {
                logger?.verbose(4096, tag, "Unable to fetch access token with error because max attempts are reached")
                deferred.complete(Result.failure(IllegalStateException("AccessToken provider, too many retries")))
            }
            else -> {
                logger?.verbose(4096, tag, "Requesting new chat client session token ...")
                withAuthState {
                    fetchTokenWithTimeout(REQUEST_TIMEOUT_MILLIS).onSuccess {
                        accessTokenFlow.value = it
                        logger?.verbose(4096, tag, "Access token fetched successfully")
                        deferred.complete(Result.success(it))
                    }.onFailure {
                        logger?.error(4096, tag, "Unable to fetch access token with error: ${it.message}")
                        requestAccessToken(deferred)
                    }
                }
            }
        }
    }

    private suspend fun withAuthState(block: suspend () -> Unit) {
        delay(delayMillis())
        authRefreshCount++
        val currentState = state.replayCache.lastOrNull()
        // A state is emitted only when one is not already refreshing: from Connected it becomes
        // AuthenticationRefreshing, and otherwise, including before any emission,
        // Connecting.AuthenticationAttempted.
        if (currentState !is Connector.State.Connected.AuthenticationRefreshing) {
            if (currentState is Connector.State.Connected) stateFlow.emit(Connector.State.Connected.AuthenticationRefreshing(attemptCount))
            else stateFlow.emit(Connector.State.Connecting.AuthenticationAttempted(attemptCount))
        }
        logger?.verbose(4096, tag, "ChatClientSession changed state to: ${state.replayCache.lastOrNull()}")
        block()
    }

    // Asks the provider for a token, reporting any error as a failed result
    private suspend fun fetchTokenWithTimeout(timeoutMillis: Long): Result<String> {
        // On timeout, withTimeoutOrNull cancels the launched provider call and yields null, which
        // is turned into a failed result; each provider call gets 15 s.
        return withTimeoutOrNull(timeoutMillis) {
            suspendCancellableCoroutine<Result<String>> { continuation ->
                launch {
                    runCatching {
                        accessTokenProvider(Date())
                            .onSuccess { continuation.resume(Result.success(it)) }
                            .onFailure { continuation.resume(Result.failure(it)) }
                    }.onFailure { continuation.resume(Result.failure(it)) }
                }
            }
        } ?: Result.failure(IllegalStateException("Request timed out"))
    }

    private fun randomJitterMillis(): Long = Random.nextLong(0..TimeUnit.SECONDS.toMillis(2))

    private fun delayMillis(): Long {
        return when (authRefreshCount) {
            0 -> 0L
            1 -> TimeUnit.SECONDS.toMillis(1) + randomJitterMillis()
            else -> RETRY_DELAY + randomJitterMillis()
        }
    }

    private companion object {
        private val REQUEST_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(15L)
        private val RETRY_DELAY = TimeUnit.SECONDS.toMillis(4L)
        private val MAX_BACKOFF_MILLIS = TimeUnit.SECONDS.toMillis(60L)
    }
}

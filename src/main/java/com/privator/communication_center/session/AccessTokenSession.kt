/*
 * Keeps connection state for one user and fetches access tokens from the supplied provider with
 * retries. requestNewToken cancels any earlier request, then makes up to four provider calls, each
 * bounded by a 15-second timeout and preceded by a wait that grows by two seconds per retry.
 * Before each call the shared state becomes an authentication-attempted or refresh state tagged
 * with the attempt count, and a fetched token is emitted on tokenFlow and returned. The other
 * overrides set the shared state to connected, disconnected or terms-required and reset both
 * counters.
 */
package com.privator.communication_center.session

import com.privator.communication_center.networking.models.Terms
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_networking.connector.Connector.State.Connecting.TermsAgreementRequired.ConnectionTerms
import com.calmevo.video_utils.MutableSharedStateFlow
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Date
import kotlin.coroutines.resume

internal data class AccessTokenSession(
    val userId: String,
    val accessTokenProvider: suspend (Date) -> Result<String>,
    val state: MutableSharedStateFlow<Connector.State>,
    val logger: PriorityLogger? = null
) : SessionConnectionHandler  {

    /**
     * Counts requestNewToken calls since the last connect, disconnect or clear; it tags the
     * published states and feeds backoffDelay.
     */
    private var attempts = 0
    /**
     * Counts provider calls within the current request; it is reset by each requestNewToken and
     * drives both the retry wait and the four-call cap.
     */
    private var retries = 0

    private val connectedUser: StateFlow<CallClientConnectedUser> = MutableStateFlow(CallClientConnectedUser(userId))
    override fun getConnectedUser() = connectedUser

    /**
     * A replay of one lets a late collector receive the most recent token.
     */
    val tokenFlow = MutableSharedFlow<String>(replay = 1)

    private var terms: ConnectionTerms? = null
    override fun getConnectionTerms() = terms

    /**
     * With retries at 0, 1, 2 and 3 this gives waits of 0, 2000, 4000 and 6000 ms before the four
     * provider calls.
     */
    private val retryDelay get() = retries * RETRY_DELAY_MILLIS
    /**
     * Kept so the next requestNewToken can cancel an unfinished request and its job.
     */
    private var pendingRequest: CompletableDeferred<Result<String>>? = null
    private var pendingJob: Job? = null

    override fun setConnectionTerms(terms: ConnectionTerms?) {
        this.terms = terms
    }

    override fun onDisconnected(reason: Connector.State.Disconnected) {
        state.value = reason
        logger?.error(256, message = "Changed state to: ${state.value}")
        retries = 0
        attempts = 0
    }

    override fun clearSession() {
        // Assigns only when the state is not already a Disconnected state.
        if (state.value !is Connector.State.Disconnected) state.value = Connector.State.Disconnected
        logger?.debug(256, message = "Changed state to: ${state.value}")
        retries = 0
        attempts = 0
        // Drops stored terms, so getConnectionTerms returns null until new terms are set.
        setConnectionTerms(null)
    }

    override fun acceptTerms(terms: Terms) {
        // Without a consent entry the call changes nothing.
        val t = terms.user_data_treatment_consent ?: return
        val registrationTerms =
            createConnectionTerms(t.title, t.body, t.agree, t.disagree)
        setConnectionTerms(registrationTerms)
        // Publishes the stored terms as the only item the user must agree to.
        state.value = Connector.State.Connecting.TermsAgreementRequired(listOf(registrationTerms))
        logger?.error(256, message = "Changed state to: ${state.value}")
    }

    override fun setConnected(connectedUserId: String) {
        state.value = Connector.State.Connected
        logger?.verbose(256, message = "Changed state to: ${state.value}")
        retries = 0
        attempts = 0
    }

    suspend fun requestNewToken(): Result<String> {
        pendingRequest?.cancel()
        pendingJob?.cancel()
        retries = 0
        attempts++
        val result = CompletableDeferred<Result<String>>()
        pendingRequest = result
        // coroutineScope returns only after the launched request finishes, so the await below gets
        // an already completed result.
        coroutineScope { pendingJob = launch { requestToken(result) } }
        return result.await()
    }

    private suspend fun requestToken(result: CompletableDeferred<Result<String>>) {
        // Reached after four failed calls, since each attempt increments retries before calling
        // the provider.
        if (retries == MAX_ATTEMPTS) {
            logger?.verbose(256, message = "Unable to fetch access token with error because max attempts are reached")
            result.complete(Result.failure(IllegalStateException("AccessToken provider, too many retries")))
            return
        }
        logger?.verbose(256, message = "Requesting new client session token ...")
        newAuthenticateAttempt {
            // On failure this recurses, so the chain ends only on success or at the cap check
            // above.
            requestTokenWithTimeOut(TIMEOUT_MILLIS).fold(
                onSuccess = {
                    tokenFlow.emit(it)
                    logger?.verbose(256, message = "Access token fetched successfully")
                    result.complete(Result.success(it)) },
                onFailure = {
                    logger?.error(256, message = "Unable to fetch access token with error: ${it.message}")
                    requestToken(result)
                }
            )
        }
    }

    /**
     * Gives a timed-out failure when the provider returns nothing within the timeout, which also
     * cancels the child running the provider.
     */
    private suspend fun requestTokenWithTimeOut(timeout: Long): Result<String> =
        suspendCoroutineWithTimeout<Result<String>>(timeout) { continuation ->
            accessTokenProvider(Date())
                .onSuccess { continuation.resume(Result.success(it)) }
                .onFailure { continuation.resume(Result.failure(it)) }
        } ?: Result.failure(IllegalStateException("Request timed out"))

    private suspend fun newAuthenticateAttempt(block: suspend () -> Unit) {
        // Waits before incrementing, so the first call of a request runs without delay.
        delay(retryDelay)
        retries++
        if (state.value is Connector.State.Connected) state.value = Connector.State.Connected.AuthenticationRefreshing(attempts)
        else state.value = Connector.State.Connecting.AuthenticationAttempted(attempts)
        logger?.verbose(256, message = "ClientSession changed state to: ${state.value}")
        block()
    }

    // Runs the block in a child coroutine and waits for it to resume the continuation, returning null on timeout.
    private suspend inline fun <T> suspendCoroutineWithTimeout(
        timeout: Long,
        crossinline block: suspend (CancellableContinuation<T>) -> Unit
    ): T? = withTimeoutOrNull(timeout) {
        suspendCancellableCoroutine { continuation ->
            launch { block(continuation) }
        }
    }

    /**
     * Grows by 3000 ms per attempt and is capped at the timeout: 3 attempts give 9000 ms, and 6
     * give 15000 instead of 18000.
     */
    val backoffDelay: Long get() = (attempts * RETRY_DELAY_MILLIS * BACKOFF_FACTOR).coerceAtMost(TIMEOUT_MILLIS.toDouble()).toLong()

    private companion object {
        // requestToken compares this with retries, not attempts.
        const val MAX_ATTEMPTS = 4

        const val TIMEOUT_MILLIS = 15000L

        const val RETRY_DELAY_MILLIS = 2000L

        const val BACKOFF_FACTOR = 1.5
    }
}

/*
 * Fetches a chat access token through a call client: it waits for the client to connect, then
 * sends a custom event and decodes the JSON reply. fetchCredentials suspends the caller and
 * watches the client's state in the given scope. When the first Connected state arrives, it calls
 * sendTokenRequest. That resumes the caller with the token, the server's error message, a decoding
 * error or the send failure's message.
 */
package com.calmevo.video.conversation.internal.chat_client

import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_networking.connector.Connector
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal class CallClientChatCredentialsProvider(
    private val callClient: CallClientInstance,
    private val scope: CoroutineScope
) {

    companion object

    /**
     * Passed as the code of the debug log line in fetchCredentials.
     */
    private val debugCode = 131072

    /**
     * Unknown keys are ignored, so extra fields in the reply do not make decoding fail.
     */
    private val json: Json by lazy {
        Json { ignoreUnknownKeys = true }
    }

    @Serializable
    data class ChatCredentialsResponse(
        val status: Int,
        val error: Error? = null,
        val data: ChatCredentials? = null
    ) {
        @Serializable
        data class Error(val code: String, val message: String)

        @Serializable
        data class ChatCredentials(
            val accessToken: String,
            val expiresIn: String? = null
        )
    }

    suspend fun fetchCredentials(date: Date): Result<String> {
        return suspendCoroutine { continuation ->
            logger?.debug(debugCode, message = "conversation retrieve token date= $date")
            // onEach comes before takeWhile, so the Connected state itself still sends the request
            // before collection stops. If Connected never arrives, the caller stays suspended.
            callClient.state
                .onEach { state ->
                    if (state is Connector.State.Connected) {
                        sendTokenRequest(continuation)
                    }
                }
                // stop collecting once the client is connected
                .takeWhile { state -> state !is Connector.State.Connected }
                .launchIn(scope)
        }
    }

    private fun sendTokenRequest(continuation: Continuation<Result<String>>) {
        callClient.sendCustomEvent(
            CustomEvent("chat:token:create", null),
            { result ->
                try {
                    val response = result.data.toString()
                    val cr = json.decodeFromString(ChatCredentialsResponse.serializer(), response)
                    // A reply carrying an error is reported as failure even if it also has data.
                    if (cr.error != null) {
                        continuation.resume(Result.failure(Throwable(cr.error.message)))
                    } else {
                        // If neither error nor data is present, the non-null assertion throws, and
                        // the catch below turns that into a failure.
                        continuation.resume(Result.success(cr.data!!.accessToken))
                    }
                } catch (throwable: Throwable) {
                    continuation.resume(Result.failure(throwable))
                }
            },
            { _, message ->
                continuation.resume(Result.failure(Throwable(message)))
            }
        )
    }
}

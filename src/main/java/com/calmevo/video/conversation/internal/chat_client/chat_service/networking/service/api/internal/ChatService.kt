/*
 * Authenticates a user on a chat socket and publishes two state flows, one for the socket
 * connection and one for the login state. connect stores the token and completion, starts
 * mirroring the chat channel's connection state and registers socket listeners. Then it opens the
 * channel. A transport hook adds the token as a request header, and server events finish the
 * login, report failures, flag token expiry or force a disconnect. Both the failure path and the
 * expiry path end in disconnect, which clears the token, the user and the pending completion.
 * updateToken swaps the token on a live socket through an acknowledged emit.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.internal

import com.calmevo.socket_io.client.NoAck
import io.socket.emitter.Emitter
import io.socket.engineio.client.Transport
import com.calmevo.video.conversation.internal.chat_client.chat_service.exceptions.ChatServerTimeoutException
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.LoggedUser
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel.ChatChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel.ConnectionState
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions.MissingPayloadException
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions.MissingTokenClaimsException
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions.SocketAuthException
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions.TokenDecodingException
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions.TokenExpiredException
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions.TokenMismatchException
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions.UnauthorizedUserException
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.UpdateTokenRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.AuthenticationErrorEvent
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.BaseResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.ErrorReason
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.ForceDisconnectEvent
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.TimeoutErrorResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.TokenAboutToExpireEvent
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.TokenExpiredEvent
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UpdateTokenResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.hasError
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.AuthState
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import com.calmevo.video.conversation.internal.chat_client.utils.TimeoutAckCallback
import com.calmevo.video.conversation.internal.chat_client.utils.json
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.util.TreeMap
import org.json.JSONObject

/**
 * Holds the token, user and pending completion as mutable fields shared by the socket callbacks
 * and the public calls; no locking is applied to them here.
 */
internal class ChatService(
    val configuration: Configuration,
    private val chatChannel: ChatChannel,
    val scope: CoroutineScope
) {

    /**
     * Socket event names the service emits or listens for, and the header key used to carry the
     * token on transport requests.
     */
    companion object {

        const val AUTH_SUCCEEDED_EVENT = "chat:auth:succeeded"

        const val AUTH_FAILED_EVENT = "chat:auth:failed"

        const val TOKEN_HEADER = "token"

        const val TRANSPORT_EVENT = "transport"

        const val TOKEN_ABOUT_TO_EXPIRE_EVENT = "chat:token:is_about_to_expire"

        const val TOKEN_EXPIRED_EVENT = "chat:token:expired"

        const val UPDATE_TOKEN_EVENT = "chat:token:update"

        const val FORCE_DISCONNECT_EVENT = "user:force_disconnect"
    }

    /**
     * The current logged user
     */
    private var loggedUser: LoggedUser? = null

    /**
     * The token used to authenticate the user
     */
    private var chatToken: String? = null

    /**
     * The completion callback invoked when the login ends
     */
    private var authCompletion: ((Result<LoggedUser>) -> Unit)? = null

    /**
     * The job used to observe the chat channel connection state
     */
    private var stateJob: Job? = null

    /**
     * Private writable source for connectionStateFlow; only this class changes it, from the
     * channel mirror, the event handlers and disconnect.
     */
    private val connectionState = MutableSharedStateFlow<Connector.State>(Connector.State.Disconnected)

    /**
     * The state flow of the current socket connection state
     */
    val connectionStateFlow: StateFlow<Connector.State> = connectionState

    /**
     * Starts as Unauthorized and is the writable source behind serviceStateFlow.
     */
    private val serviceState = MutableSharedStateFlow<AuthState>(AuthState.Inactive.Unauthorized)

    /**
     * The state flow of the current logged user state
     */
    val serviceStateFlow: StateFlow<AuthState> = serviceState

    /**
     * Attempt counter starting at 1; connect reads it into AuthState.Authorizing and
     * handleLoggedUser puts it back to 1.
     */
    private var _connectionAttempts = 1
    private val connectionAttempts get() = _connectionAttempts

    /**
     * Builds a socket listener that decodes the first argument as [T] and passes it to [onSuccess];
     * any failure, while decoding or handling, is reported to [onError]
     */
    private inline fun <reified T> chatResponse(
        crossinline onSuccess: (T) -> Unit,
        noinline onError: ((String) -> Unit)?
    ) = Emitter.Listener { args ->
        runCatching {
            // Throwing here, inside runCatching, sends an empty event to onError instead of
            // failing on args[0].
            if (args.isEmpty()) throw IOException("Response - Server unexpectedly nullable arguments received")
            // A String target skips JSON decoding and passes the raw first argument's text; any
            // other type is decoded with the shared json instance.
            val response = if (T::class == String::class) args[0].toString() as T
            else json.decodeFromString<T>(args[0].toString())
            onSuccess(response)
        }.onFailure {
            // Exceptions thrown by onSuccess are also caught here, so a failing handler is
            // reported like a parse error; with a null onError the failure is dropped.
            onError?.invoke(it.message ?: "Failed to convert response from server")
        }
    }

    /**
     * Each hasListeners check keeps repeated connect calls from stacking a second copy of the same
     * handler on the socket.
     */
    private fun registerAuthListeners() {
        with(chatChannel.socket) {
            // A force-disconnect marks the service Stopped and then tears down through disconnect,
            // which later resets serviceState to Unauthorized.
            if (!hasListeners(FORCE_DISCONNECT_EVENT)) on(FORCE_DISCONNECT_EVENT, chatResponse(
                onSuccess = { forceDisconnectEvent: ForceDisconnectEvent ->
                    configuration.logger?.error(4096, message = "PrivatorChatService | Unable to connect to chat service | User force disconnected by administrators")
                    serviceState.value = AuthState.Inactive.Stopped
                    if (forceDisconnectEvent.reason == ForceDisconnectEvent.Reason.Unknown ||
                        forceDisconnectEvent.reason == ForceDisconnectEvent.Reason.UserDisabled) {
                        // Only the Unknown and UserDisabled reasons set UserInactive; for any
                        // other reason the connection state is left as it is until disconnect
                        // changes it.
                        connectionState.value = Connector.State.Disconnected.Error.UserInactive
                    }
                    this@ChatService.disconnect()
                }, onError = {
                    configuration.logger?.error(4096, message = "PrivatorChatService | chat:auth:failed Unable to parse response: $it")
                }))
        }

        with(chatChannel.socket) {
            // A decoded LoggedUser completes the pending login; a payload that doesn't decode is
            // only logged, so the completion stays pending.
            if (!hasListeners(AUTH_SUCCEEDED_EVENT)) on(AUTH_SUCCEEDED_EVENT, chatResponse(
                onSuccess = { loggedUser: LoggedUser ->
                    configuration.logger?.verbose(4096, message = "PrivatorChatService | Authentication successful ${this@ChatService.loggedUser}")
                    handleLoggedUser(loggedUser)
                }, onError = {
                    configuration.logger?.error(4096, message = "PrivatorChatService | chat:auth:succeeded Unable to parse response: $it")
                }))
        }

        with(chatChannel.socket) {
            // The server's ErrorReason is mapped to a completion failure and error states by
            // handleErrorReason, which then disconnects.
            if (!hasListeners(AUTH_FAILED_EVENT)) on(AUTH_FAILED_EVENT, chatResponse(
                onSuccess = { authenticationErrorEvent: AuthenticationErrorEvent ->
                    configuration.logger?.error(4096, message = "PrivatorChatService | Unable to connect to chat service | ${authenticationErrorEvent.error.message}")
                    handleErrorReason(authenticationErrorEvent.error)
                }, onError = {
                    configuration.logger?.error(4096, message = "PrivatorChatService | chat:auth:failed Unable to parse response: $it")
                }))
        }
    }

    /**
     * Registered on every connect but guarded like the auth listeners, so each token event has at
     * most one handler from this class.
     */
    private fun registerTokenListeners() {
        with(chatChannel.socket) {
            if (!hasListeners(TOKEN_ABOUT_TO_EXPIRE_EVENT)) on(TOKEN_ABOUT_TO_EXPIRE_EVENT, chatResponse(
                onSuccess = { tokenAboutToExpireEvent: TokenAboutToExpireEvent ->
                    serviceState.value = AuthState.Token.AboutToExpire(
                        runCatching { ChatTimeUtils.IsoDateParser.parse(tokenAboutToExpireEvent.expiresAt) }.getOrNull()
                    )
                }, onError = {
                    configuration.logger?.error(4096, message = "PrivatorChatService | chat:token:is_about_to_expire Unable to parse response: $it")
                }))
        }

        with(chatChannel.socket) {
            // The payload is decoded only to confirm the event; the effect matches the "002" auth
            // failure except that no completion is invoked.
            if (!hasListeners(TOKEN_EXPIRED_EVENT)) on(TOKEN_EXPIRED_EVENT, chatResponse(
                onSuccess = { _: TokenExpiredEvent ->
                    serviceState.value = AuthState.Inactive.Idle
                    connectionState.value = Connector.State.Disconnected.Error.ExpiredCredentials
                    this@ChatService.disconnect()
                }, onError = { errorMessage ->
                    configuration.logger?.error(4096, message = "PrivatorChatService | chat:token:expired Unable to parse response: $errorMessage")
                }))
        }
    }

    /**
     * Runs on each transport request, so it reads whatever chatToken holds at that moment; without
     * a token no header is added.
     */
    private fun addTokenHeader(args: Array<out Any?>) {
        if (chatToken == null) return
        // The first argument is cast to a TreeMap of header lists; the token entry replaces any
        // earlier value under the same key.
        val headers = args[0] as TreeMap<String, List<String>>
        headers[TOKEN_HEADER] = listOf(chatToken!!)
    }

    /**
     * Each transport the socket manager creates gets its own requestHeaders hook, so a new
     * transport after a reconnect also carries the token.
     */
    private fun onTransportCreated(args: Array<out Any?>) {
        val transport = args[0] as Transport
        transport.on("requestHeaders") { addTokenHeader(it) }
    }

    /**
     * Add the authentication token as custom header to the websocket
     */
    private fun registerTransportListener() {
        // Keeps a second connect from adding another transport hook to the same manager.
        if (chatChannel.socket.io().hasListeners(TRANSPORT_EVENT)) return
        chatChannel.socket.io().on(TRANSPORT_EVENT) { onTransportCreated(it) }
    }

    /**
     * Update the current chat token
     * @param chatToken The chat token
     */
    internal fun updateToken(chatToken: String, completion: (Result<Unit>) -> Unit) {
        // Stored before the emit, so later transport requests send the new token even if the
        // server rejects the update.
        this.chatToken = chatToken

        // Completions are launched on scope rather than run inline in the socket's ack callback.
        fun onTokenUpdated(response: UpdateTokenResponse?) = scope.launch {
            configuration.logger?.verbose(4096, message = "PrivatorChatService | token updated successfully for user: $response")
            completion.invoke(Result.success(Unit))
        }

        fun onTokenUpdateFailed(errorReason: ErrorReason) = scope.launch {
            configuration.logger?.error(4096, message = "PrivatorChatService | token updated successfully for user: $errorReason")
            completion.invoke(Result.failure(Throwable(errorReason.message)))
        }

        // Send an event to the socket for updating the token previously provided
        with(chatChannel.socket) {
            // The request is the UpdateTokenRequest serialized to JSON and wrapped in a
            // JSONObject; the ack is wrapped in TimeoutAckCallback with 60000L as its timeout
            // value.
            emit(
                UPDATE_TOKEN_EVENT,
                JSONObject(json.encodeToString(
                    UpdateTokenRequest.serializer(), UpdateTokenRequest(chatToken))),
                TimeoutAckCallback(
                    { args ->
                        if (args is NoAck) {
                            // A NoAck argument is reported as a TimeoutErrorResponse.
                            onTokenUpdateFailed(TimeoutErrorResponse())
                        } else {
                            // Decoding or handling errors inside this block fall through to
                            // onFailure below.
                            runCatching {
                                val string = args.toString()
                                // The ack's text form is decoded as BaseResponse wrapping
                                // UpdateTokenResponse; its data, possibly null, is passed to the
                                // success path.
                                val response = json.decodeFromString(BaseResponse.serializer(UpdateTokenResponse.serializer()), string)
                                // A response with an error is reported as that failure; one that
                                // doesn't decode is reported below through the "-1" path.
                                if (response.hasError()) onTokenUpdateFailed(response.error!!)
                                else onTokenUpdated(response.data)
                            }
                                .onFailure {
                                    val message = it.message ?: "Failed to convert response from server"
                                    // The exception message fills the message fields of the
                                    // ErrorReason, so the completion's Throwable carries that
                                    // text.
                                    val errorReason = ErrorReason(message, "-1", message, message)
                                    onTokenUpdateFailed(errorReason)
                                }
                        }
                    }, 60000L)
            )
        }
    }

    /**
     * Handle the user log in
     * @param loggedUser the current logged user
     */
    private fun handleLoggedUser(loggedUser: LoggedUser) {
        // A successful login resets the attempt count, so the next connect reports Authorizing(1)
        // again.
        _connectionAttempts = 1
        this.loggedUser = loggedUser
        serviceState.value = AuthState.Token.Authorized
        // The completion runs once and is then cleared, so a repeated success event can't complete
        // the same login twice.
        authCompletion?.invoke(Result.success(loggedUser))
        authCompletion = null
    }

    /**
     * Handle the error reason when an authentication failed event occurs
     * @param errorReason the error response
     */
    private fun handleErrorReason(errorReason: ErrorReason) {
        // Maps the server error code to a completion exception and states; for example "002" fails
        // with TokenExpiredException and sets Idle plus ExpiredCredentials, and an unlisted code
        // fails with a plain Throwable carrying the message.
        when (errorReason.code) {
            "001" -> {
                authCompletion?.invoke(Result.failure(SocketAuthException()))
                serviceState.value = AuthState.Inactive.Unauthorized
                connectionState.value = Connector.State.Disconnected.Error.UserInactive
            }
            "002" -> {
                authCompletion?.invoke(Result.failure(TokenExpiredException()))
                serviceState.value = AuthState.Inactive.Idle
                connectionState.value = Connector.State.Disconnected.Error.ExpiredCredentials
            }
            "003" -> {
                authCompletion?.invoke(Result.failure(MissingPayloadException()))
                serviceState.value = AuthState.Inactive.Unauthorized
                connectionState.value = Connector.State.Disconnected.Error.InvalidCredentials
            }
            "004" -> {
                authCompletion?.invoke(Result.failure(TokenDecodingException()))
                serviceState.value = AuthState.Inactive.Unauthorized
                connectionState.value = Connector.State.Disconnected.Error.InvalidCredentials
            }
            "005" -> {
                authCompletion?.invoke(Result.failure(MissingTokenClaimsException()))
                serviceState.value = AuthState.Inactive.Unauthorized
                connectionState.value = Connector.State.Disconnected.Error.InvalidCredentials
            }
            "006" -> {
                authCompletion?.invoke(Result.failure(TokenMismatchException()))
                serviceState.value = AuthState.Inactive.Unauthorized
                connectionState.value = Connector.State.Disconnected.Error.InvalidCredentials
            }
            "007" -> {
                authCompletion?.invoke(Result.failure(UnauthorizedUserException()))
                serviceState.value = AuthState.Inactive.Unauthorized
                connectionState.value = Connector.State.Disconnected.Error.InvalidCredentials
            }
            "-99" -> {
                authCompletion?.invoke(Result.failure(ChatServerTimeoutException()))
                serviceState.value = AuthState.Inactive.Unauthorized
                connectionState.value = Connector.State.Disconnected.Error.Unknown(errorReason.message)
            }
            else -> {
                authCompletion?.invoke(Result.failure(Throwable(errorReason.message)))
                serviceState.value = AuthState.Inactive.Unauthorized
                connectionState.value = Connector.State.Disconnected.Error.Unknown(errorReason.message)
            }
        }
        // Runs after the error states are set; because those states are neither Disconnecting nor
        // the plain Disconnected, teardown proceeds, sets Disconnecting, resets serviceState to
        // Unauthorized and clears authCompletion.
        disconnect()
    }

    /**
     * Disconnect the chat service
     */
    internal fun disconnect() {
        // Returning on Disconnecting as well as the plain Disconnected makes this re-entrant: the
        // force-disconnect, token-expired and auth-failed handlers all end here after setting an
        // error state, which still tears down, and a second call during teardown does nothing.
        if (connectionState.value is Connector.State.Disconnecting || connectionState.value is Connector.State.Disconnected.Companion) return
        // Set before the channel call so that a nested disconnect triggered during teardown
        // returns at the guard.
        connectionState.value = Connector.State.Disconnecting
        loggedUser = null
        chatToken = null
        // Dropping the completion here means a login still in flight is never completed after a
        // disconnect.
        authCompletion = null
        // If the chat channel is connected it should disconnect
        if (chatChannel.state.value == ConnectionState.Connected) chatChannel.disconnect()
        // Otherwise the chat channel is not connected, so the service is considered disconnected
        else connectionState.value = Connector.State.Disconnected
        // Any disconnect that passes the guard ends with the login state Unauthorized, whatever
        // state the event handlers set before.
        serviceState.value = AuthState.Inactive.Unauthorized
    }

    /**
     * Connect the chat service
     * @param chatToken The chat token used to authenticate the user
     * @param completion The completion callback invoked when the login ends
     */
    internal fun connect(chatToken: String, completion: (Result<LoggedUser>) -> Unit) {
        // Cancelling the previous observer keeps two collectors from writing connectionState after
        // a repeated connect.
        stateJob?.cancel()
        // Mirrors the channel state: Reconnecting is shown as Connecting, and Disconnected is
        // written only when the state isn't already a Disconnected, so an error subtype set by a
        // handler is kept.
        stateJob = chatChannel.state
            .onEach { state ->
                when (state) {
                    is ConnectionState.Disconnected -> if (connectionState.value !is Connector.State.Disconnected) connectionState.value = Connector.State.Disconnected
                    is ConnectionState.Connecting -> connectionState.value = Connector.State.Connecting
                    is ConnectionState.Connected -> connectionState.value = Connector.State.Connected
                    is ConnectionState.Reconnecting -> connectionState.value = Connector.State.Connecting
                }
            }
            .launchIn(scope)

        // The token and completion must be set before the socket connects, since the header hook
        // and the auth listeners read them.
        this.chatToken = chatToken
        authCompletion = completion
        // Set right away so observers see Connecting before the channel's own state is mirrored.
        connectionState.value = Connector.State.Connecting
        // Move to Authorizing when the auth state is Inactive or Token, otherwise keep the current state
        serviceState.value =
            if (serviceStateFlow.value is AuthState.Inactive || serviceStateFlow.value is AuthState.Token) AuthState.Authorizing(connectionAttempts)
            else serviceStateFlow.value
        // The count is read before this increment. The first connect reports Authorizing(1) and
        // leaves 2; after a successful login the count is reset to 1.
        _connectionAttempts++
        registerTransportListener()
        // Listeners are attached before chatChannel.connect so events sent as the socket connects
        // have a handler.
        registerTokenListeners()
        registerAuthListeners()
        // Connect the socket
        chatChannel.connect()
    }
}

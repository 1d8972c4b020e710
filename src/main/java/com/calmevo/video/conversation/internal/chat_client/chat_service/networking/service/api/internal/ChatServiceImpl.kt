/*
 * Bridges a socket-based chat channel to coroutine flows and callback-style requests. At
 * construction it attaches one listener per incoming channel event to chatChannel.socket, decodes
 * each payload with convertToRemoteEvent, and re-emits it from a coroutine in scope into a
 * MutableSharedFlow that is exposed through a read-only property. The three request methods
 * serialize their argument with toJsonObject and emit it with a TimeoutAckCallback. They then turn
 * the acknowledgement into a kotlin.Result: NoAck becomes a timeout failure, a decoded
 * BaseResponse whose hasError() is true becomes a failure carrying its error message, and anything
 * else becomes a success with its data. Every flow emission and every completion runs inside
 * scope.launch, so the scope must stay active for collectors and callers to hear anything.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.internal

import com.calmevo.socket_io.client.NoAck
import io.socket.emitter.Emitter
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel.ChatChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelDetailsRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendTypingRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SocketSubscriptionRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.BaseResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.ErrorReason
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.TimeoutErrorResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresenceEvent
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserTypingEvent
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.hasError
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.ChannelSocketService
import com.calmevo.video.conversation.internal.chat_client.utils.TimeoutAckCallback
import com.calmevo.video.conversation.internal.chat_client.utils.json
import com.calmevo.video_networking.configuration.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import java.io.IOException

/**
 * chatChannel.socket is read from init, so it must already be usable when an instance is
 * constructed.
 */
internal class ChatServiceImpl(
    val configuration: Configuration,
    private val chatChannel: ChatChannel,
    val scope: CoroutineScope
) : ChannelSocketService {

    /**
     * errors carries each RemoteMessage decoded from channel:message:added. Request failures are
     * reported only through the completion callbacks and the logger.
     */
    override val errors: SharedFlow<RemoteMessage> get() = messageAddedFlow

    /**
     * This and the other four backing flows use default arguments, so nothing is replayed. A
     * collector sees only values emitted after it subscribes, and a value emitted while no
     * collector is present is dropped.
     */
    private val messageAddedFlow = MutableSharedFlow<RemoteMessage>()

    /**
     * Fed only by channel:message:updated payloads.
     */
    val messageUpdated: SharedFlow<RemoteMessage> get() = messageUpdatedFlow

    private val messageUpdatedFlow = MutableSharedFlow<RemoteMessage>()

    /**
     * Fed only by channel:message:removed payloads.
     */
    val messageRemoved: SharedFlow<RemoteMessage> get() = messageRemovedFlow

    private val messageRemovedFlow = MutableSharedFlow<RemoteMessage>()

    /**
     * Fed by channel:user:is_typing, the same event name that sendTyping emits.
     */
    override val events: SharedFlow<UserTypingEvent> get() = userTypingFlow

    private val userTypingFlow = MutableSharedFlow<UserTypingEvent>()

    /**
     * connectionState carries the RemoteChannel decoded from channel:message:updated_last_read,
     * not any socket connect or disconnect event.
     */
    override val connectionState: SharedFlow<RemoteChannel> get() = channelUpdatedFlow

    private val channelUpdatedFlow = MutableSharedFlow<RemoteChannel>()

    init {
        // Registration happens once per instance. Because of the hasListeners guards, a second
        // instance sharing the same socket adds no listener of its own, so its flows stay silent
        // for events that are already handled.
        registerListeners()
    }

    private fun registerListeners() {
        chatChannel.socket.apply {
            // The guard checks the socket for any listener on this event name, not just one from
            // this class.
            if (!hasListeners("channel:message:added")) {
                // Each of the five blocks follows this shape: decode into the flow's type, log
                // failures with the event name, and emit on success.
                on("channel:message:added", convertToRemoteEvent<RemoteMessage>(
                    onParseError = {
                        configuration.logger?.error(4096, message = "PrivatorChatService | channel:message:added Unable to parse response: $it")
                    },
                    onMessage = { message ->
                        scope.launch {
                            // Launching lets the socket listener return at once instead of
                            // suspending in emit while collectors are busy. With a multi-threaded
                            // dispatcher, two quick events may therefore reach collectors in
                            // either order.
                            messageAddedFlow.emit(message)
                        }
                    }
                ))
            }
        }

        chatChannel.socket.apply {
            if (!hasListeners("channel:message:updated")) {
                on("channel:message:updated", convertToRemoteEvent<RemoteMessage>(
                    onParseError = {
                        configuration.logger?.error(4096, message = "PrivatorChatService | channel:message:updated Unable to parse response: $it")
                    },
                    onMessage = { message ->
                        scope.launch {
                            messageUpdatedFlow.emit(message)
                        }
                    }
                ))
            }
        }

        chatChannel.socket.apply {
            if (!hasListeners("channel:message:removed")) {
                on("channel:message:removed", convertToRemoteEvent<RemoteMessage>(
                    onParseError = {
                        configuration.logger?.error(4096, message = "PrivatorChatService | channel:message:removed Unable to parse response: $it")
                    },
                    onMessage = { message ->
                        scope.launch {
                            messageRemovedFlow.emit(message)
                        }
                    }
                ))
            }
        }

        chatChannel.socket.apply {
            if (!hasListeners("channel:message:updated_last_read")) {
                // This payload decodes as RemoteChannel rather than RemoteMessage, unlike the
                // three message events above.
                on("channel:message:updated_last_read", convertToRemoteEvent<RemoteChannel>(
                    onParseError = {
                        configuration.logger?.error(4096, message = "PrivatorChatService | channel:message:updated_last_read Unable to parse response: $it")
                    },
                    onMessage = { remoteChannel ->
                        scope.launch {
                            channelUpdatedFlow.emit(remoteChannel)
                        }
                    }
                ))
            }
        }

        chatChannel.socket.apply {
            if (!hasListeners("channel:user:is_typing")) {
                // The payload decodes as UserTypingEvent, which matches the element type of the
                // events flow.
                on("channel:user:is_typing", convertToRemoteEvent<UserTypingEvent>(
                    onParseError = {
                        configuration.logger?.error(4096, message = "PrivatorChatService | channel:user:is_typing Unable to parse response: $it")
                    },
                    onMessage = { message ->
                        scope.launch {
                            userTypingFlow.emit(message)
                        }
                    }
                ))
            }
        }
    }

    // Socket listener that decodes the first argument as T and reports any failure through onParseError.
    private inline fun <reified T> convertToRemoteEvent(
        noinline onParseError: ((String) -> Unit)?,
        crossinline onMessage: (T) -> Unit
    ): Emitter.Listener = Emitter.Listener { args ->
        runCatching {
            // An event with no arguments throws here so that runCatching routes it to
            // onParseError. There it is logged as "Unable to parse response: Response - Server
            // unexpectedly nullable arguments received".
            if (args.isEmpty()) throw IOException("Response - Server unexpectedly nullable arguments received")
            // When T is String, the first argument's text passes through undecoded. For any other
            // T, that argument is stringified and parsed as JSON, so only args[0] is ever read and
            // extra arguments are ignored.
            val event = if (T::class.java == String::class.java) args[0].toString() as T
            else json.decodeFromString<T>(args[0].toString())
            // onMessage runs inside runCatching, so anything it throws is also reported as a parse
            // error.
            onMessage(event)
        }.onFailure { error ->
            onParseError?.invoke(error.message ?: "Failed to convert response from server")
        }
    }

    // Strings are sent as they are, anything else is serialized into a JSON object.
    private inline fun <reified T> T.toJsonObject(): Any = (this as? String) ?: JSONObject(json.encodeToString(this))

    /**
     * Returns immediately after emitting; completion is called later, from scope, with the
     * RemoteChannel or a failure.
     */
    override fun getChannelDetails(getChannelDetailsRequest: GetChannelDetailsRequest, completion: (kotlin.Result<RemoteChannel>) -> Unit) {
        // Every branch below ends in one completion call inside scope.launch, so the caller is
        // answered in the scope rather than inside the acknowledgement callback itself.
        chatChannel.socket.emit("user:channel:details", getChannelDetailsRequest.toJsonObject(), TimeoutAckCallback({ response ->
            if (response is NoAck) {
                // NoAck is the value the callback receives when no acknowledgement arrived. It is
                // turned into a TimeoutErrorResponse, whose message becomes the failure's text.
                val reason = TimeoutErrorResponse()
                scope.launch {
                    configuration.logger?.error(4096, message = "PrivatorChatService | Unable to fetch channel details | $reason")
                    completion(Result.failure(Throwable(reason.message)))
                }
            } else {
                runCatching {
                    // The acknowledgement text is decoded as a BaseResponse envelope. Malformed
                    // JSON or a mismatched shape throws and is handled by onFailure below.
                    val connectionResponse = json.decodeFromString<BaseResponse<RemoteChannel>>(response.toString())
                    // A true hasError() is handled as the error branch, and error is read from the
                    // response.
                    when (connectionResponse.hasError()) {
                        true -> {
                            // If hasError() is true but error is null, the !! throws and onFailure
                            // reports that instead.
                            val reason = connectionResponse.error!!
                            scope.launch {
                                configuration.logger?.error(4096, message = "PrivatorChatService | Unable to fetch channel details | $reason")
                                completion(Result.failure(Throwable(reason.message)))
                            }
                        }
                        else -> {
                            // The success branch passes data through unchecked, whatever the
                            // server put there.
                            val channel = connectionResponse.data
                            scope.launch {
                                configuration.logger?.verbose(4096, message = "PrivatorChatService | Channel details found $channel")
                                completion(kotlin.Result.success(channel))
                            }
                        }
                    }
                }
                    .onFailure { error ->
                        val message = error.message ?: "Failed to convert response from server"
                        // A decoding failure is wrapped in an ErrorReason, with the same text in
                        // three arguments beside the code "-1". For example, a response of "oops"
                        // yields a JSON decoding exception whose message is logged and then handed
                        // to completion as Throwable(reason.message).
                        val reason = ErrorReason(message, "-1", message, message)
                        scope.launch {
                            configuration.logger?.error(4096, message = "PrivatorChatService | Unable to fetch channel details | $reason")
                            completion(Result.failure(Throwable(reason.message)))
                        }
                    }
            }
        }, 60000L))
    }

    /**
     * Follows the same request and acknowledgement pattern as getChannelDetails, but emits on
     * channel:user:is_typing. Incoming events with that name are picked up by the listener
     * registered in init, not by this call.
     */
    override fun sendTyping(sendTypingRequest: SendTypingRequest, completion: (kotlin.Result<Unit>) -> Unit) {
        chatChannel.socket.emit(
            "channel:user:is_typing",
            sendTypingRequest.toJsonObject(),
            TimeoutAckCallback({ response ->
                if (response is NoAck) {
                    val reason = TimeoutErrorResponse()
                    scope.launch {
                        configuration.logger?.error(4096, message = "PrivatorChatService | Unable to send typing message | $reason")
                        completion(Result.failure(Throwable(reason.message)))
                    }
                } else {
                    runCatching {
                        // Only success or failure matters here, so the envelope's data type is
                        // Unit.
                        val typingResponse = json.decodeFromString<BaseResponse<Unit>>(response.toString())
                        when (typingResponse.hasError()) {
                            true -> {
                                val reason = typingResponse.error!!
                                scope.launch {
                                    configuration.logger?.error(4096, message = "PrivatorChatService | Unable to send typing message | $reason")
                                    completion(Result.failure(Throwable(reason.message)))
                                }
                            }
                            else -> {
                                // The Unit data is forwarded as the success value.
                                val data = typingResponse.data
                                scope.launch {
                                    configuration.logger?.verbose(4096, message = "PrivatorChatService | Typing event sent successfully")
                                    completion(Result.success(data))
                                }
                            }
                        }
                    }
                        .onFailure { error ->
                            val message = error.message ?: "Failed to convert response from server"
                            // Built the same way as in getChannelDetails, so parse failures of all
                            // three requests share the "-1" code.
                            val reason = ErrorReason(message, "-1", message, message)
                            scope.launch {
                                configuration.logger?.error(4096, message = "PrivatorChatService | Unable to send typing message | $reason")
                                completion(Result.failure(Throwable(reason.message)))
                            }
                        }
                }
            }, 60000L))
    }

    /**
     * Emits user:socket:subscription and answers with the list of UserPresenceEvent values carried
     * in the acknowledgement's data.
     */
    override fun subscribeSocket(subscriptionRequest: SocketSubscriptionRequest, completion: (kotlin.Result<List<UserPresenceEvent>>) -> Unit) {
        chatChannel.socket.emit("user:socket:subscription", subscriptionRequest.toJsonObject(), TimeoutAckCallback({ response ->
            if (response is NoAck) {
                val reason = TimeoutErrorResponse()
                scope.launch {
                    configuration.logger?.error(4096, message = "PrivatorChatService | Unable to send subscription request | $reason")
                    completion(Result.failure(Throwable(reason.message)))
                }
            } else {
                runCatching {
                    // The data must decode as a JSON array of presence events. A single object in
                    // its place fails decoding and goes to onFailure.
                    val subscriptionResponse = json.decodeFromString<BaseResponse<List<UserPresenceEvent>>>(response.toString())
                    when (subscriptionResponse.hasError()) {
                        true -> {
                            val reason = subscriptionResponse.error!!
                            scope.launch {
                                configuration.logger?.error(4096, message = "PrivatorChatService | Unable to send subscription request | $reason")
                                completion(Result.failure(Throwable(reason.message)))
                            }
                        }
                        else -> {
                            val presenceEvents = subscriptionResponse.data
                            scope.launch {
                                // The request is logged through its toString, so whatever it
                                // contains appears in the verbose log.
                                configuration.logger?.verbose(4096, message = "PrivatorChatService | Subscription request sent successfully for $subscriptionRequest")
                                completion(Result.success(presenceEvents))
                            }
                        }
                    }
                }
                    .onFailure { error ->
                        val message = error.message ?: "Failed to convert response from server"
                        // Unlike a timeout, this failure means an acknowledgement did arrive but
                        // could not be turned into a response.
                        val reason = ErrorReason(message, "-1", message, message)
                        scope.launch {
                            configuration.logger?.error(4096, message = "PrivatorChatService | Unable to send subscription request | $reason")
                            completion(Result.failure(Throwable(reason.message)))
                        }
                    }
            }
        }, 60000L))
    }
}

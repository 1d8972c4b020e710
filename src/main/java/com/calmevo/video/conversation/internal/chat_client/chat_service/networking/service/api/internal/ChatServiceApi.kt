/*
 * Sends chat channel requests over the socket held by `ChatChannel` and turns server-pushed socket
 * events into Kotlin flows. Each request is serialized to JSON and emitted with an acknowledgement
 * callback. The reply is decoded into a `BaseResponse` whose data or error becomes a `Result` for
 * the caller's completion. Construction registers listeners for three pushed events, and the
 * latest presence for each user is kept in a map. Completions and flow emissions both go through
 * `scope.launch`, so they run on the scope rather than inside the socket callback.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.internal

import com.calmevo.socket_io.client.NoAck
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel.ChatChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.ChannelAddRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.DeleteChannelRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsDiffRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsPaginatedRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GroupAddRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.BaseResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.ErrorReason
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetChannelsDiffResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetChannelsPaginatedResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.TimeoutErrorResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresenceEvent
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.hasError
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.ChannelService
import com.calmevo.video.conversation.internal.chat_client.utils.TimeoutAckCallback
import com.calmevo.video.conversation.internal.chat_client.utils.json
import com.calmevo.video_networking.configuration.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import org.json.JSONObject
import java.io.IOException

/**
 * The socket is read from `chatChannel` on every call rather than cached, and all listeners are
 * registered during construction through `init`. Every request method follows one pattern: a
 * timeout, a decode failure or a server error all reach a local `onError`, which logs and
 * completes with a failure.
 */
internal class ChatServiceApi(
    val configuration: Configuration,
    private val chatChannel: ChatChannel,
    val scope: CoroutineScope
) : ChannelService {

    /**
     * Keyed by the `userId` of each `chat:user:presence` event, so a newer event for the same user
     * replaces the older one. Nothing in this class removes entries.
     */
    val presences = HashMap<String, UserPresenceEvent>()

    /**
     * A default `MutableSharedFlow` has no replay and no buffer. `emit` waits until current
     * collectors take the value, a value emitted with no collectors is dropped, and a collector
     * that subscribes later misses earlier channels.
     */
    private val mutableChannelAddedFlow = MutableSharedFlow<RemoteChannel>()
    val channelAddedFlow: SharedFlow<RemoteChannel> = mutableChannelAddedFlow

    private val mutableChannelRemovedFlow = MutableSharedFlow<String>()
    /**
     * Carries the first argument of each `user:channel:removed` event, converted with `toString`,
     * without JSON decoding.
     */
    override val channelErrors: SharedFlow<String> = mutableChannelRemovedFlow

    private val mutablePresenceFlow = MutableSharedFlow<UserPresenceEvent>()
    /**
     * Carries the same `UserPresenceEvent` objects that are stored in `presences`.
     */
    override val channelUpdates: SharedFlow<UserPresenceEvent> = mutablePresenceFlow

    init {
        registerEventListeners()
    }

    /**
     * Each of the three blocks checks `hasListeners` before calling `on`, so a second instance
     * built over the same socket adds no listener. Events on that socket then reach only the flows
     * and `presences` map of whichever instance registered first, because the listener lambda
     * captures that instance.
     */
    private fun registerEventListeners() {
        val channelAddedEmitter = chatChannel.socket
        val onChannelAddedError: (String) -> Unit = { message ->
            configuration.logger?.error(4096, message = "PrivatorChatService | channel:oto:added Unable to parse response: $message")
        }
        if (!channelAddedEmitter.hasListeners("channel:oto:added")) {
            channelAddedEmitter.on("channel:oto:added") { args: Array<out Any?> ->
                runCatching {
                    // An empty argument array throws here and a null first argument fails at `!!`.
                    // Both are caught by `runCatching` and only logged, so nothing is emitted.
                    if (args.isEmpty()) throw IOException("Response - Server unexpectedly nullable arguments received")
                    // The first argument's `toString` is decoded as JSON. A decode failure is
                    // logged by `onChannelAddedError` in the same way.
                    val channel = json.decodeFromString(RemoteChannel.serializer(), args[0]!!.toString())
                    // `emit` is a suspend function and the socket callback is not, so the emission
                    // needs a coroutine. It also keeps a slow collector from blocking the socket
                    // thread.
                    scope.launch {
                        mutableChannelAddedFlow.emit(channel)
                    }
                }.exceptionOrNull()?.let { error ->
                    onChannelAddedError(error.message ?: "Failed to convert response from server")
                }
            }
        }

        val channelRemovedEmitter = chatChannel.socket
        val onChannelRemovedError: (String) -> Unit = { message ->
            configuration.logger?.error(4096, message = "PrivatorChatService | user:channel:removed Unable to parse response: $message")
        }
        if (!channelRemovedEmitter.hasListeners("user:channel:removed")) {
            channelRemovedEmitter.on("user:channel:removed") { args: Array<out Any?> ->
                runCatching {
                    if (args.isEmpty()) throw IOException("Response - Server unexpectedly nullable arguments received")
                    // The raw value is passed on as text. Unlike the other two listeners, it is
                    // not decoded.
                    val channel = args[0].toString()
                    scope.launch {
                        mutableChannelRemovedFlow.emit(channel)
                    }
                }.exceptionOrNull()?.let { error ->
                    onChannelRemovedError(error.message ?: "Failed to convert response from server")
                }
            }
        }

        val presenceEmitter = chatChannel.socket
        val onPresenceError: (String) -> Unit = { message ->
            configuration.logger?.error(4096, message = "PrivatorChatService | user:channel:left Unable to parse response: $message")
        }
        if (!presenceEmitter.hasListeners("chat:user:presence")) {
            presenceEmitter.on("chat:user:presence") { args: Array<out Any?> ->
                runCatching {
                    if (args.isEmpty()) throw IOException("Response - Server unexpectedly nullable arguments received")
                    val event = json.decodeFromString(UserPresenceEvent.serializer(), args[0]!!.toString())
                    // The map is written synchronously, before the launch, so any collector of
                    // `channelUpdates` already finds this event in `presences`.
                    presences[event.userId] = event
                    scope.launch {
                        mutablePresenceFlow.emit(event)
                    }
                }.exceptionOrNull()?.let { error ->
                    onPresenceError(error.message ?: "Failed to convert response from server")
                }
            }
        }
    }

    /**
     * The completion is called once through `scope.launch`: with the decoded page on success, or
     * with a `Throwable` built from the `ErrorReason`'s message on failure.
     */
    override fun getChannelsPaginated(
        getChannelsPaginatedRequest: GetChannelsPaginatedRequest,
        completion: (Result<GetChannelsPaginatedResponse>) -> Unit
    ) {
        // Logging and completion both run inside the launched coroutine. If `scope` is already
        // cancelled, `launch` does not run the block and the completion is not called.
        val onError: (ErrorReason) -> Unit = { reason ->
            scope.launch {
                configuration.logger?.error(4096, message = "PrivatorChatService | Unable to fetch paginated channels | $reason")
                completion(Result.failure(Throwable(reason.message)))
            }
        }
        // Sends the encoded request as a `JSONObject` body. The value `60000L` is passed with the
        // handler to `TimeoutAckCallback`, and the handler reacts to `NoAck` as a timeout.
        chatChannel.socket.emit(
            "channels:details:paginated",
            JSONObject(json.encodeToString(GetChannelsPaginatedRequest.serializer(), getChannelsPaginatedRequest)),
            TimeoutAckCallback({ ack ->
                // NoAck is delivered when the server did not answer in time
                if (ack is NoAck) {
                    // `TimeoutErrorResponse` is passed where an `ErrorReason` is expected, so a
                    // timeout takes the same logging and failure path as a server error.
                    onError(TimeoutErrorResponse())
                } else {
                    // `runCatching` covers decoding and the `!!` on `error`. It does not cover
                    // code inside the coroutines launched below, because those run later.
                    runCatching {
                        // The acknowledgement's `toString` must be a JSON envelope whose data
                        // field is a `GetChannelsPaginatedResponse`. Malformed text throws and is
                        // reported through the catch branch.
                        val serverResponse = json.decodeFromString(
                            BaseResponse.serializer(GetChannelsPaginatedResponse.serializer()),
                            ack.toString()
                        )
                        // the server answered with an error
                        if (serverResponse.hasError()) {
                            // If `hasError()` is true while `error` is null, `!!` throws and the
                            // catch branch reports that exception instead.
                            onError(serverResponse.error!!)
                        } else {
                            // The data type here is not nullable, so an envelope that decodes
                            // without an error always carries a page.
                            val paginatedChannels = serverResponse.data
                            scope.launch {
                                configuration.logger?.verbose(4096, message = "PrivatorChatService | get channels paginated successful ${paginatedChannels.channels.map { it.channelId }}")
                                completion(Result.success(paginatedChannels))
                            }
                        }
                    }.exceptionOrNull()?.let { error ->
                        val message = error.message ?: "Failed to convert response from server"
                        // If decoding fails with the message "Unexpected JSON token", that text
                        // fills the first, third and fourth arguments and "-1" fills the second.
                        // The completion's `Throwable` then carries whatever `ErrorReason.message`
                        // returns.
                        onError(ErrorReason(message, "-1", message, message))
                    }
                }
            }, 60000L)
        )
    }

    /**
     * Same flow as `getChannelsPaginated`, but on `user:channels:diff` with a
     * `GetChannelsDiffResponse` body. The success log reports the sizes of the created, deleted
     * and updated lists.
     */
    override fun getChannelsDiff(getChannelsDiffRequest: GetChannelsDiffRequest, completion: (Result<GetChannelsDiffResponse>) -> Unit) {
        val onError: (ErrorReason) -> Unit = { reason ->
            scope.launch {
                configuration.logger?.error(4096, message = "PrivatorChatService | Unable to fetch paginated channels | $reason")
                completion(Result.failure(Throwable(reason.message)))
            }
        }
        chatChannel.socket.emit(
            "user:channels:diff",
            JSONObject(json.encodeToString(GetChannelsDiffRequest.serializer(), getChannelsDiffRequest)),
            TimeoutAckCallback({ ack ->
                if (ack is NoAck) {
                    // A timeout is reported as a failure through `onError`.
                    onError(TimeoutErrorResponse())
                } else {
                    runCatching {
                        val serverResponse = json.decodeFromString(
                            BaseResponse.serializer(GetChannelsDiffResponse.serializer()),
                            ack.toString()
                        )
                        if (serverResponse.hasError()) {
                            onError(serverResponse.error!!)
                        } else {
                            val paginatedChannels = serverResponse.data
                            scope.launch {
                                // For example, 3 created, 0 deleted and 2 updated channels log
                                // "added-> 3, deleted-> 0, updated-> 2".
                                configuration.logger?.verbose(4096, message = "PrivatorChatService | get channels diff successful: added-> ${paginatedChannels.channelsCreated.size}," +
                                        " deleted-> ${paginatedChannels.channelsDeleted.size}," +
                                        " updated-> ${paginatedChannels.channelsUpdated.size} ")
                                completion(Result.success(paginatedChannels))
                            }
                        }
                    }.exceptionOrNull()?.let { error ->
                        val message = error.message ?: "Failed to convert response from server"
                        // The parse-failure message fills three of the four `ErrorReason`
                        // arguments, with "-1" in the second.
                        onError(ErrorReason(message, "-1", message, message))
                    }
                }
            }, 60000L)
        )
    }

    /**
     * The envelope's data is decoded as a nullable `RemoteChannel`. A reply with no error but null
     * data still ends as a failure, with the message "Unable to add channel".
     */
    override fun addChannel(addChannelRequest: ChannelAddRequest, completion: (Result<RemoteChannel>) -> Unit) {
        val onError: (ErrorReason) -> Unit = { reason ->
            scope.launch {
                configuration.logger?.error(4096, message = "PrivatorChatService | Unable to add channel | $reason")
                completion(Result.failure(Throwable(reason.message)))
            }
        }
        chatChannel.socket.emit(
            "channel:oto:add",
            JSONObject(json.encodeToString(ChannelAddRequest.serializer(), addChannelRequest)),
            TimeoutAckCallback({ ack ->
                if (ack is NoAck) {
                    onError(TimeoutErrorResponse())
                } else {
                    runCatching {
                        // `.nullable` lets a reply with null data decode successfully instead of
                        // throwing, so the null case reaches the explicit check below.
                        val serverResponse = json.decodeFromString(
                            BaseResponse.serializer(RemoteChannel.serializer().nullable),
                            ack.toString()
                        )
                        if (serverResponse.hasError()) {
                            onError(serverResponse.error!!)
                        } else {
                            val responseChannel = serverResponse.data
                            scope.launch {
                                // The null check runs inside the coroutine, after the
                                // `runCatching` block has returned. `return@launch` stops before
                                // the success completion, so only one completion call is made.
                                if (responseChannel == null) {
                                    configuration.logger?.error(4096, message = "PrivatorChatService | Unable to add channel")
                                    completion(Result.failure(Throwable("Unable to add channel")))
                                    return@launch
                                }
                                configuration.logger?.verbose(4096, message = "PrivatorChatService | channel added successfully $responseChannel")
                                completion(Result.success(responseChannel))
                            }
                        }
                    }.exceptionOrNull()?.let { error ->
                        val message = error.message ?: "Failed to convert response from server"
                        onError(ErrorReason(message, "-1", message, message))
                    }
                }
            }, 60000L)
        )
    }

    /**
     * Mirrors `addChannel` on `channel:group:add`, differing only in the request type and in the
     * log and failure text ("Unable to add group").
     */
    override fun addGroup(addGroupRequest: GroupAddRequest, completion: (Result<RemoteChannel>) -> Unit) {
        val onError: (ErrorReason) -> Unit = { reason ->
            scope.launch {
                configuration.logger?.error(4096, message = "PrivatorChatService | channel:group:add | $reason")
                completion(Result.failure(Throwable(reason.message)))
            }
        }
        chatChannel.socket.emit(
            "channel:group:add",
            JSONObject(json.encodeToString(GroupAddRequest.serializer(), addGroupRequest)),
            TimeoutAckCallback({ ack ->
                if (ack is NoAck) {
                    onError(TimeoutErrorResponse())
                } else {
                    runCatching {
                        // The data is decoded as a nullable `RemoteChannel`, as in `addChannel`.
                        val serverResponse = json.decodeFromString(
                            BaseResponse.serializer(RemoteChannel.serializer().nullable),
                            ack.toString()
                        )
                        if (serverResponse.hasError()) {
                            onError(serverResponse.error!!)
                        } else {
                            val responseChannel = serverResponse.data
                            scope.launch {
                                // A reply with no error and null data completes as a failure
                                // rather than a success.
                                if (responseChannel == null) {
                                    configuration.logger?.error(4096, message = "PrivatorChatService | channel:group:add")
                                    completion(Result.failure(Throwable("Unable to add group")))
                                    return@launch
                                }
                                configuration.logger?.verbose(4096, message = "PrivatorChatService | channel added successfully $responseChannel")
                                completion(Result.success(responseChannel))
                            }
                        }
                    }.exceptionOrNull()?.let { error ->
                        val message = error.message ?: "Failed to convert response from server"
                        onError(ErrorReason(message, "-1", message, message))
                    }
                }
            }, 60000L)
        )
    }

    /**
     * The envelope's data is decoded as a non-null `String`, and that server-returned string is
     * the success value. It is not the request's `channelId`.
     */
    override fun deleteChannel(deleteChannelRequest: DeleteChannelRequest, completion: (Result<String>) -> Unit) {
        val onError: (ErrorReason) -> Unit = { reason ->
            scope.launch {
                configuration.logger?.error(4096, message = "PrivatorChatService | Unable to delete channel | $reason")
                completion(Result.failure(Throwable(reason.message)))
            }
        }
        chatChannel.socket.emit(
            "user:channel:remove",
            JSONObject(json.encodeToString(DeleteChannelRequest.serializer(), deleteChannelRequest)),
            TimeoutAckCallback({ ack ->
                if (ack is NoAck) {
                    onError(TimeoutErrorResponse())
                } else {
                    runCatching {
                        // A reply whose data is missing or not a string fails to decode and is
                        // reported through the catch branch.
                        val serverResponse = json.decodeFromString(
                            BaseResponse.serializer(String.serializer()),
                            ack.toString()
                        )
                        if (serverResponse.hasError()) {
                            onError(serverResponse.error!!)
                        } else {
                            val deletedChannel = serverResponse.data
                            scope.launch {
                                // The log prints the channel id taken from the request, which may
                                // differ from the `deletedChannel` string handed to the
                                // completion.
                                configuration.logger?.verbose(4096, message = "PrivatorChatService | Delete channel successful ${deleteChannelRequest.channelId}")
                                completion(Result.success(deletedChannel))
                            }
                        }
                    }.exceptionOrNull()?.let { error ->
                        val message = error.message ?: "Failed to convert response from server"
                        // Decode failures become an `ErrorReason` with "-1" in the second
                        // argument, matching the other request methods.
                        onError(ErrorReason(message, "-1", message, message))
                    }
                }
            }, 60000L)
        )
    }
}

/*
 * Sends chat requests over a socket.io connection and turns each acknowledgement into a Result
 * passed to a completion callback. All four operations take the same path. The request becomes a
 * socket argument and is emitted under a fixed event name with a TimeoutAckCallback. The
 * acknowledgement is then either a NoAck timeout, a BaseResponse decoded with the shared json
 * instance, or something that fails to decode. Every outcome is logged through
 * configuration.logger, and the completion is called inside a coroutine launched on scope, not
 * directly inside the ack callback.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.internal

import com.calmevo.socket_io.client.NoAck
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel.ChatChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetMessagesDiffRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetMessagesRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendMessageRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.UpdateLastReadMessageRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.BaseResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.ErrorReason
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetMessagesDiffPaginatedResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetMessagesListPaginatedResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.TimeoutErrorResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.hasError
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.MessageService
import com.calmevo.video.conversation.internal.chat_client.utils.json
import com.calmevo.video.conversation.internal.chat_client.utils.TimeoutAckCallback
import com.calmevo.video_networking.configuration.Configuration

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

import org.json.JSONObject

/**
 * Implements MessageService on top of chatChannel.socket and keeps no state beyond its three
 * constructor values. scope runs every log and completion call, and configuration only supplies
 * the optional logger, so a null logger silences logging without skipping any completion.
 */
internal class SocketMessagingApi(
    val configuration: Configuration,
    private val chatChannel: ChatChannel,
    val scope: CoroutineScope
) : MessageService {

    /**
     * Emits one message under "channel:message:add" and completes with the RemoteMessage decoded
     * from the server's reply. Each branch below (disconnected, timeout, server error, success,
     * undecodable reply) ends in a single completion call.
     */
    override fun sendMessage(
        sendMessageRequest: SendMessageRequest,
        completion: (Result<RemoteMessage>) -> Unit
    ) {
        // Only this method checks the connection first. It fails here with an IOException on the
        // caller's thread and without launching on scope, so the completion runs before this
        // method returns.
        if (!chatChannel.socket.connected()) return completion(Result.failure(IOException("Unable to send message while socket is disconnected.")))
        // A request that is already a String is sent unchanged. Otherwise it is encoded to JSON
        // text with the shared json instance and parsed into an org.json JSONObject, so the socket
        // client emits a JSON object rather than a quoted string.
        val socketArgument: Any =
            (sendMessageRequest as? String)
                ?: json.encodeToString(
                    sendMessageRequest
                ).let { json -> JSONObject(json) }
        // The ack handler is wrapped in a TimeoutAckCallback together with 60000L, its timeout
        // argument, so the handler must cope with both a real reply and the NoAck marker.
        chatChannel.socket.emit(
            "channel:message:add",
            socketArgument,
            TimeoutAckCallback(
                onAck@{ ack ->
                    // a NoAck argument means the server did not answer in time
                    if (ack is NoAck) {
                        // A timeout has no server body to decode, so the error text comes from a
                        // locally built TimeoutErrorResponse.
                        val error = TimeoutErrorResponse()
                        scope.launch {
                            configuration.logger?.error(
                                4096,
                                message = "$TAG | Unable to send message | $error"
                            )
                            completion(Result.failure(Throwable(error.message)))
                        }
                        // Returning here keeps the NoAck marker from reaching the decoder, where
                        // it would otherwise cause a second, decoding failure.
                        return@onAck
                    }

                    // runCatching covers both the decoding and the error!! lookup in the else
                    // branch. A malformed reply, a reply of the wrong shape, or an error reply
                    // with no error object therefore all end in the generic failure path below.
                    runCatching {
                        // The ack is turned back into text with toString and decoded as
                        // BaseResponse<RemoteMessage>, so it must serialise to JSON matching that
                        // shape.
                        val network = json.decodeFromString(
                            BaseResponse.serializer(RemoteMessage.serializer()),
                            ack.toString()
                        )

                        // When hasError() returns false the reply is treated as a success, and data
                        // is expected to be set.
                        if (!network.hasError()) {
                            scope.launch {
                                configuration.logger?.verbose(
                                    4096,
                                    message = "$TAG | Send message successful ${sendMessageRequest.messageBody}"
                                )

                                // The success log uses messageBody from the outgoing request, not
                                // anything from the reply.
                                completion(Result.success(network.data!!))
                            }
                        } else {
                            val error = network.error!!
                            // The caller receives only a plain Throwable built from the server
                            // error's message. The ErrorReason object itself never reaches the
                            // caller.
                            scope.launch {
                                configuration.logger?.error(
                                    4096,
                                    message = "$TAG | Unable to send message | $error"
                                )

                                completion(Result.failure(Throwable(error.message)))
                            }
                        }
                    }.exceptionOrNull()?.let {
                        // Worked case: an exception with a null message gives errorDescription
                        // "Failed to convert response from server". The ErrorReason then holds
                        // that text in its first, third and fourth arguments, with "-1" as the
                        // second.
                        var errorDescription = it.message
                        if (errorDescription == null) errorDescription =
                            "Failed to convert response from server"
                        // One description fills every text argument, so the log line and the
                        // Throwable show the same wording for any decoding or lookup failure.
                        ErrorReason(
                            errorDescription,
                            "-1",
                            errorDescription,
                            errorDescription
                        )
                    }?.let { error ->
                        scope.launch {
                            // This block runs only when runCatching caught something, because the
                            // first let yields null when there was no exception.
                            configuration.logger?.error(
                                4096,
                                message = "$TAG | Unable to send message | $error"
                            )

                            completion(Result.failure(Throwable(error.message)))
                        }
                    }
                },
                60000L
            ))
    }

    /**
     * Requests a page of messages under "channel:message:list" and completes with the decoded
     * GetMessagesListPaginatedResponse. Unlike sendMessage, it emits without checking whether the
     * socket is connected, so every outcome arrives through the ack handler.
     */
    override fun getMessages(
        getMessagesRequest: GetMessagesRequest,
        completion: (Result<GetMessagesListPaginatedResponse>) -> Unit
    ) {
        // Uses the same String-or-JSONObject conversion as sendMessage.
        val socketArgument: Any =
            (getMessagesRequest as? String)
                ?: json.encodeToString(
                    getMessagesRequest
                ).let { json -> JSONObject(json) }
        chatChannel.socket.emit(
            "channel:message:list",
            socketArgument,
            TimeoutAckCallback(
                onAck@{ ack ->
                    // a NoAck argument means the server did not answer in time
                    if (ack is NoAck) {
                        val error = TimeoutErrorResponse()
                        scope.launch {
                            configuration.logger?.error(
                                4096,
                                message = "$TAG | Unable to get messages list | $error"
                            )
                            completion(Result.failure(Throwable(error.message)))
                        }
                        // Stops the NoAck marker from falling through to decoding.
                        return@onAck
                    }

                    runCatching {
                        // The payload type here is GetMessagesListPaginatedResponse. A reply whose
                        // data does not match it throws inside runCatching and reports the generic
                        // conversion failure.
                        val network = json.decodeFromString(
                            BaseResponse.serializer(GetMessagesListPaginatedResponse.serializer()),
                            ack.toString()
                        )

                        if (!network.hasError()) {
                            scope.launch {
                                // The success log prints the whole decoded page through its
                                // toString, so large pages produce long verbose entries.
                                configuration.logger?.verbose(
                                    4096,
                                    message = "$TAG | Get messages successful channel ${network.data}"
                                )

                                completion(Result.success(network.data!!))
                            }
                        } else {
                            val error = network.error!!
                            scope.launch {
                                configuration.logger?.error(
                                    4096,
                                    message = "$TAG | Unable to get messages list | $error"
                                )

                                completion(Result.failure(Throwable(error.message)))
                            }
                        }
                    }.exceptionOrNull()?.let {
                        // The fallback text is the same in all four methods. Callers therefore
                        // cannot tell a decoding failure apart by its message, only by the
                        // operation they called.
                        var errorDescription = it.message
                        if (errorDescription == null) errorDescription =
                            "Failed to convert response from server"
                        ErrorReason(
                            errorDescription,
                            "-1",
                            errorDescription,
                            errorDescription
                        )
                    }?.let { error ->
                        scope.launch {
                            configuration.logger?.error(
                                4096,
                                message = "$TAG | Unable to get messages list | $error"
                            )

                            // The failure is delivered inside a coroutine on scope, like every
                            // other outcome of this method.
                            completion(Result.failure(Throwable(error.message)))
                        }
                    }
                },
                60000L
            ))
    }

    /**
     * Requests message changes under "channel:messages:diff" and completes with the decoded
     * GetMessagesDiffPaginatedResponse. This event name uses "messages", unlike the "message" in
     * the other three events, so any rename on either side must keep them in step.
     */
    override fun getMessagesDiff(
        getMessagesDiffRequest: GetMessagesDiffRequest,
        completion: (Result<GetMessagesDiffPaginatedResponse>) -> Unit
    ) {
        // Uses the same String-or-JSONObject conversion as sendMessage.
        val socketArgument: Any =
            (getMessagesDiffRequest as? String)
                ?: json.encodeToString(
                    getMessagesDiffRequest
                ).let { json -> JSONObject(json) }
        chatChannel.socket.emit(
            "channel:messages:diff",
            socketArgument,
            TimeoutAckCallback(
                onAck@{ ack ->
                    // a NoAck argument means the server did not answer in time
                    if (ack is NoAck) {
                        val error = TimeoutErrorResponse()
                        scope.launch {
                            configuration.logger?.error(
                                4096,
                                message = "$TAG | Unable to get messages diff list | $error"
                            )
                            completion(Result.failure(Throwable(error.message)))
                        }
                        // Stops the NoAck marker from falling through to decoding.
                        return@onAck
                    }

                    runCatching {
                        // Decodes the reply as BaseResponse<GetMessagesDiffPaginatedResponse>. Any
                        // mismatch is caught by the surrounding runCatching.
                        val network = json.decodeFromString(
                            BaseResponse.serializer(GetMessagesDiffPaginatedResponse.serializer()),
                            ack.toString()
                        )

                        if (!network.hasError()) {
                            scope.launch {
                                configuration.logger?.verbose(
                                    4096,
                                    message = "$TAG | Get messages diff successful ${network.data}"
                                )

                                completion(Result.success(network.data!!))
                            }
                        } else {
                            // If hasError reports an error but error is null, this throws inside
                            // runCatching and is reported with the generic fallback text instead.
                            val error = network.error!!
                            scope.launch {
                                configuration.logger?.error(
                                    4096,
                                    message = "$TAG | Unable to get messages diff list | $error"
                                )

                                completion(Result.failure(Throwable(error.message)))
                            }
                        }
                    }.exceptionOrNull()?.let {
                        // An exception's own message is preferred, and the fixed text is used only
                        // when that message is null.
                        var errorDescription = it.message
                        if (errorDescription == null) errorDescription =
                            "Failed to convert response from server"
                        ErrorReason(
                            errorDescription,
                            "-1",
                            errorDescription,
                            errorDescription
                        )
                    }?.let { error ->
                        scope.launch {
                            configuration.logger?.error(
                                4096,
                                message = "$TAG | Unable to get messages diff list | $error"
                            )

                            completion(Result.failure(Throwable(error.message)))
                        }
                    }
                },
                60000L
            ))
    }

    /**
     * Emits under "channel:message:update_last_read" and completes with the RemoteChannel the
     * server returns, not with a message. Like getMessages, it has no connection check before
     * emitting.
     */
    override fun updateLastReadMessage(
        updateLastReadMessageRequest: UpdateLastReadMessageRequest,
        completion: (Result<RemoteChannel>) -> Unit
    ) {
        // Uses the same String-or-JSONObject conversion as sendMessage.
        val socketArgument: Any =
            (updateLastReadMessageRequest as? String)
                ?: json.encodeToString(
                    updateLastReadMessageRequest
                ).let { json -> JSONObject(json) }
        chatChannel.socket.emit(
            "channel:message:update_last_read",
            socketArgument,
            TimeoutAckCallback(
                onAck@{ ack ->
                    // a NoAck argument means the server did not answer in time
                    if (ack is NoAck) {
                        val error = TimeoutErrorResponse()
                        scope.launch {
                            configuration.logger?.error(
                                4096,
                                message = "$TAG | Unable to advance read consumption | $error"
                            )
                            completion(Result.failure(Throwable(error.message)))
                        }
                        // Stops the NoAck marker from falling through to decoding.
                        return@onAck
                    }

                    runCatching {
                        // The reply payload is decoded as RemoteChannel, so a reply carrying a
                        // message object instead fails decoding and takes the generic failure
                        // path.
                        val network = json.decodeFromString(
                            BaseResponse.serializer(RemoteChannel.serializer()),
                            ack.toString()
                        )

                        if (!network.hasError()) {
                            scope.launch {
                                // The success log names the messageId from the request, not any
                                // field of the returned channel.
                                configuration.logger?.verbose(
                                    4096,
                                    message = "$TAG | updated last read message ${updateLastReadMessageRequest.messageId}"
                                )

                                completion(Result.success(network.data!!))
                            }
                        } else {
                            val error = network.error!!
                            scope.launch {
                                configuration.logger?.error(
                                    4096,
                                    message = "$TAG | Unable to advance read consumption | $error"
                                )

                                // Server errors for this call are logged under "advance read
                                // consumption" wording, which is also used for timeouts and
                                // decoding failures.
                                completion(Result.failure(Throwable(error.message)))
                            }
                        }
                    }.exceptionOrNull()?.let {
                        var errorDescription = it.message
                        if (errorDescription == null) errorDescription =
                            "Failed to convert response from server"
                        ErrorReason(
                            errorDescription,
                            "-1",
                            errorDescription,
                            errorDescription
                        )
                    }?.let { error ->
                        scope.launch {
                            configuration.logger?.error(
                                4096,
                                message = "$TAG | Unable to advance read consumption | $error"
                            )

                            completion(Result.failure(Throwable(error.message)))
                        }
                    }
                },
                60000L
            ))
    }

    /**
     * Holds the tag shared by every log line in the four methods.
     */
    companion object {
        /**
         * Every log message starts with this value followed by " | ", which lets log lines from
         * this class be filtered together.
         */
        private const val TAG = "PrivatorChatService"
    }
}

/*
 * Runs the Socket.IO signaling channel for one room. It authenticates with the room token twice:
 * once as an "access-token" header and once in a "token" event. The ack to that event gives the
 * RoomProperties, which are stored and announced to observers along with the room's streams.
 * Server events about streams, publish requests, signaling, config changes and recording errors
 * are decoded into models and forwarded through the `connection` proxy. Request methods emit
 * events and read the ack array into success or error callbacks. The shared `roomProperties` is
 * filled by the token ack and is needed before a reconnect can resend the client id.
 */
package com.calmevo.video_core_av.networking.internal.licode

import io.socket.client.Ack
import com.calmevo.socket_io.client.NoAck
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.networking.internal.ConnectionState
import com.calmevo.video_core_av.networking.internal.buildPublishedStreamDescription
import com.calmevo.video_core_av.networking.internal.toPublishedStreamDescription
import com.calmevo.video_core_av.networking.internal.toStream
import com.calmevo.video_core_av.networking.internal.SocketClient
import com.calmevo.video_core_av.networking.internal.models.LicodeHandshakeMessage
import com.calmevo.video_core_av.networking.internal.models.PubSubFailure
import com.calmevo.video_core_av.networking.internal.models.PublishedStreamDescription
import com.calmevo.video_core_av.networking.internal.models.PublishingRequest
import com.calmevo.video_core_av.networking.internal.models.RecordingStreamError
import com.calmevo.video_core_av.networking.internal.models.RoomProperties
import com.calmevo.video_core_av.networking.internal.models.StartStreamRequest
import com.calmevo.video_core_av.networking.internal.models.StopStreamRequest
import com.calmevo.video_core_av.networking.internal.models.StreamConfig
import com.calmevo.video_core_av.networking.internal.models.StreamUpdate
import com.calmevo.video_core_av.networking.models.MuteStreamOption
import com.calmevo.video_core_av.room.RoomInfo
import com.calmevo.video_core_av.room.RoomToken
import com.calmevo.video_core_av.room.RoomUser
import com.calmevo.video_core_av.utils.extensions.blockingExecutor
import com.calmevo.video_core_av.utils.extensions.json
import com.calmevo.video_utils.observer.BaseObserverCollection
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import java.lang.reflect.Proxy

/**
 * The constructor registers listeners right away. `roomToken` supplies the url, the socket path
 * and the token header, and the whole token object is serialized as the payload of the "token"
 * event.
 */
internal class LicodeChannel(
    private val roomToken: RoomToken
) : SocketClient() {

    /**
     * A dynamic proxy implementing LicodeObservableRoom. Every method called on it, including add
     * and remove, goes to the BaseObserverCollection invocation handler, which is built with the
     * executor from blockingExecutor().
     */
    override val connection: LicodeObservableRoom = Proxy.newProxyInstance(
        LicodeObservableRoom::class.java.classLoader,
        arrayOf<Class<*>>(LicodeObservableRoom::class.java),
        BaseObserverCollection<LicodeRoomConnection>(blockingExecutor())
    ) as LicodeObservableRoom

    override val url: String = roomToken.url

    override val path: String? = roomToken.socketPath

    override val query = ""

    /**
     * Not limited, as the Socket.IO client's own default.
     */
    override val reconnectionAttempts: Int = Int.MAX_VALUE

    override val protocolVersion: Int = 15

    /**
     * Null until the first successful token ack calls storeRoomProperties. Nothing shown sets it
     * back to null. The reconnect handler does nothing while it is null.
     */
    private var roomProperties: RoomProperties? = null

    init {
        // The header is put in before registerListeners runs, so it is already in the map when the
        // socket set up by the superclass is used.
        headers.put("access-token", roomToken.token)
        registerListeners()
    }

    override fun connect() {
        // The token is emitted right after the superclass connects. Every later room event depends
        // on the RoomProperties that come back from that ack.
        super.connect()
        emitToken()
    }

    /**
     * Sends the stream's current audio-mute, video-mute and screenshare flags with an empty JSON
     * object as the second argument. There is no ack, and nothing is sent when the socket is null.
     */
    fun updateStreamConfig(stream: Stream) {
        val update = StreamUpdate(stream.streamId, StreamConfig(stream.isAudioMuted, stream.isVideoMuted, stream.isScreenshare))
        socket?.emit("streamUpdateConfig", JSONObject(json.encodeToString(update)), JSONObject())
    }

    /**
     * The superclass listeners are registered first. If there is no socket yet, no room events are
     * wired up. Each handler catches Throwable, so a malformed payload becomes a notifyError call
     * instead of escaping into the socket's event thread.
     */
    override fun registerListeners() {
        super.registerListeners()
        val socket = socket ?: return
        // Registered on the manager from io(), not on the socket, so it runs once per successful
        // reconnection of the underlying connection.
        socket.io().on("reconnect") { args ->
            try {
                if (args.isNotEmpty() && args.firstOrNull() is JSONObject) {
                    json.decodeFromString<Any?>(args.first().toString())
                }
                // A reconnect before the token ack has stored properties is ignored. With
                // properties but no clientId, an error is reported and nothing is emitted.
                if (roomProperties != null) {
                    val clientId = roomProperties!!.clientId
                    if (clientId == null) {
                        notifyError("Object to Emit was null")
                    } else {
                        socket.emit("reconnected", clientId, Ack { response ->
                            try {
                                // A NoAck as the first element stands for an ack that never
                                // arrived in time. It is reported as a timeout.
                                if (response.firstOrNull() is NoAck) {
                                    throw Exception("Server response timed out!!")
                                }
                                if (response.isEmpty() || (response.size == 1 && response[0] == null)) {
                                    throw Throwable("response is null!!")
                                }
                                // Only false or null in element 0 means success. For example,
                                // [false, [...]] continues and [true, "denied"] reports "denied".
                                // When element 1 is not a string, the message is null and the
                                // fallback text is reported.
                                if (response[0] != false && response[0] != null) {
                                    throw Throwable(response[1] as? String)
                                }
                                // Element 1 holds the room's full current stream list. It replaces
                                // the stored list through updateStreams.
                                val streams = json.decodeFromString<ArrayList<PublishedStreamDescription>>(response[1].toString())
                                updateStreams(streams)
                            } catch (t: Throwable) {
                                notifyError(t.message ?: "Failed to convert response from server")
                            }
                        })
                    }
                }
            } catch (t: Throwable) {
                // failures while handling a reconnection are not reported
            }
        }
        socket.on("connection_failed") { args ->
            try {
                // the payload is either a JSON object, an already decoded model or a raw argument list
                val response = when {
                    // The order of the branches matters. A JSONObject is decoded from its text, a
                    // model instance is used as is, and any other argument list is re-encoded and
                    // then decoded.
                    args.isEmpty() -> args as PubSubFailure
                    args.firstOrNull() is JSONObject -> json.decodeFromString<PubSubFailure>(args.first().toString())
                    args.firstOrNull() is PubSubFailure -> args.firstOrNull() as PubSubFailure
                    else -> json.decodeFromString<PubSubFailure>(json.encodeToString(args))
                }
                // Failures tagged "ice-failed" or "handshake-failed" are dropped here. Any other
                // error value, including null, calls onStreamConnectionFailed with the failure's
                // streamId.
                if (response.error != "ice-failed" && response.error != "handshake-failed") {
                    connection.onStreamConnectionFailed(response.streamId)
                }
            } catch (t: Throwable) {
                // A throwable without a message is reported as "failed to parse response". The
                // same fallback is used by every event handler below.
                t.message?.let { notifyError(it) } ?: notifyError("failed to parse response")
            }
        }
        socket.on("onAddStream") { args ->
            try {
                val response = when {
                    args.isEmpty() -> args as PublishedStreamDescription
                    args.firstOrNull() is JSONObject -> json.decodeFromString<PublishedStreamDescription>(args.first().toString())
                    args.firstOrNull() is PublishedStreamDescription -> args.firstOrNull() as PublishedStreamDescription
                    else -> json.decodeFromString<PublishedStreamDescription>(json.encodeToString(args))
                }
                // The description is converted with toStream before observers see it.
                connection.addStream(response.toStream())
            } catch (t: Throwable) {
                t.message?.let { notifyError(it) } ?: notifyError("failed to parse response")
            }
        }
        socket.on("onRemoveStream") { args ->
            try {
                val response = when {
                    args.isEmpty() -> args as PublishedStreamDescription
                    args.firstOrNull() is JSONObject -> json.decodeFromString<PublishedStreamDescription>(args.first().toString())
                    args.firstOrNull() is PublishedStreamDescription -> args.firstOrNull() as PublishedStreamDescription
                    else -> json.decodeFromString<PublishedStreamDescription>(json.encodeToString(args))
                }
                // Only the description's id is passed on. Observers must find the stream they
                // stored earlier by that id.
                connection.removeStream(response.id)
            } catch (t: Throwable) {
                t.message?.let { notifyError(it) } ?: notifyError("failed to parse response")
            }
        }
        socket.on("publish_me") { args ->
            try {
                val response = when {
                    args.isEmpty() -> args as PublishingRequest
                    args.firstOrNull() is JSONObject -> json.decodeFromString<PublishingRequest>(args.first().toString())
                    args.firstOrNull() is PublishingRequest -> args.firstOrNull() as PublishingRequest
                    else -> json.decodeFromString<PublishingRequest>(json.encodeToString(args))
                }
                // Both streamId and peerSocket are required. If either is missing, the !! check
                // throws into the catch, and the failure goes to notifyError instead of
                // onPublishRequest.
                connection.onPublishRequest(response.streamId!!, response.peerSocket!!)
            } catch (t: Throwable) {
                t.message?.let { notifyError(it) } ?: notifyError("failed to parse response")
            }
        }
        socket.on("unpublish_me") { args ->
            try {
                val response = when {
                    args.isEmpty() -> args as PublishingRequest
                    args.firstOrNull() is JSONObject -> json.decodeFromString<PublishingRequest>(args.first().toString())
                    args.firstOrNull() is PublishingRequest -> args.firstOrNull() as PublishingRequest
                    else -> json.decodeFromString<PublishingRequest>(json.encodeToString(args))
                }
                // Mirrors publish_me: a missing streamId or peerSocket is reported as an error
                // rather than forwarded.
                connection.onUnpublishRequest(response.streamId!!, response.peerSocket!!)
            } catch (t: Throwable) {
                t.message?.let { notifyError(it) } ?: notifyError("failed to parse response")
            }
        }
        socket.on("signaling_message_erizo") { args ->
            try {
                val response = when {
                    args.isEmpty() -> args as LicodeHandshakeMessage
                    args.firstOrNull() is JSONObject -> json.decodeFromString<LicodeHandshakeMessage>(args.first().toString())
                    args.firstOrNull() is LicodeHandshakeMessage -> args.firstOrNull() as LicodeHandshakeMessage
                    else -> json.decodeFromString<LicodeHandshakeMessage>(json.encodeToString(args))
                }
                // Messages from the media server arrive here.
                connection.onHandshake(response)
            } catch (t: Throwable) {
                t.message?.let { notifyError(it) } ?: notifyError("failed to parse response")
            }
        }
        socket.on("signaling_message_peer") { args ->
            try {
                val response = when {
                    args.isEmpty() -> args as LicodeHandshakeMessage
                    args.firstOrNull() is JSONObject -> json.decodeFromString<LicodeHandshakeMessage>(args.first().toString())
                    args.firstOrNull() is LicodeHandshakeMessage -> args.firstOrNull() as LicodeHandshakeMessage
                    else -> json.decodeFromString<LicodeHandshakeMessage>(json.encodeToString(args))
                }
                // Peer signaling decodes to the same model and reaches the same onHandshake as the
                // media-server event, so the callback alone doesn't tell observers which event
                // sent it.
                connection.onHandshake(response)
            } catch (t: Throwable) {
                t.message?.let { notifyError(it) } ?: notifyError("failed to parse response")
            }
        }
        socket.on("onUpdateStreamConfig") { args ->
            try {
                val response = when {
                    args.isEmpty() -> args as StreamUpdate
                    args.firstOrNull() is JSONObject -> json.decodeFromString<StreamUpdate>(args.first().toString())
                    args.firstOrNull() is StreamUpdate -> args.firstOrNull() as StreamUpdate
                    else -> json.decodeFromString<StreamUpdate>(json.encodeToString(args))
                }
                // Passes the updated config and the sender's peerSocket along with the stream id.
                // No stored stream is changed here.
                connection.updateStreamAttributes(response.streamId, response.config, response.peerSocket)
            } catch (t: Throwable) {
                t.message?.let { notifyError(it) } ?: notifyError("failed to parse response")
            }
        }
        socket.on("onRecordingError") { args ->
            try {
                val response = when {
                    args.isEmpty() -> args as RecordingStreamError
                    args.firstOrNull() is JSONObject -> json.decodeFromString<RecordingStreamError>(args.first().toString())
                    args.firstOrNull() is RecordingStreamError -> args.firstOrNull() as RecordingStreamError
                    else -> json.decodeFromString<RecordingStreamError>(json.encodeToString(args))
                }
                // The nested stream id is required, and a missing one is reported through
                // notifyError.
                connection.onRecordingError(response.stream.id!!, response.error, response.message)
            } catch (t: Throwable) {
                t.message?.let { notifyError(it) } ?: notifyError("failed to parse response")
            }
        }
    }

    fun emitToken() {
        // The ack counts as success when element 0 is "success" or true. Element 1 is then decoded
        // as RoomProperties. For example, ["success", {...}] stores the properties and leads to
        // onRoomJoined.
        socket?.emit("token", JSONObject(json.encodeToString(roomToken)), Ack {
            try {
                if (it.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }
                if (it.isEmpty() || (it.size == 1 && it[0] == null)) {
                    throw Throwable("response is null!!")
                }
                val responseTemp: RoomProperties
                if (it[0] == "success") {
                    responseTemp = json.decodeFromString<RoomProperties>(it[1].toString())
                } else {
                    // Any other status fails, using element 1 as the message when it is a string.
                    // For example, [false, "bad token"] reports "bad token".
                    if (it[0] != true) {
                        throw Throwable(it[1] as? String)
                    }
                    responseTemp = json.decodeFromString<RoomProperties>(it[1].toString())
                }
                // Stores the properties, sets the client-id header and notifies observers, in that
                // order, through storeRoomProperties.
                storeRoomProperties(responseTemp)
            } catch (t: Throwable) {
                notifyError(t.message ?: "Failed to convert response from server")
            }
        })
    }

    /**
     * Returns silently when there is no socket or the stream has no id. No outcome is passed back
     * to the caller or to observers.
     */
    fun unsubscribe(stream: Stream) {
        val socket = socket ?: return
        val streamId = stream.streamId ?: return
        socket.emit("unsubscribe", streamId, Ack {
            try {
                if (it.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }
                if (it.isEmpty() || (it.size == 1 && it[0] == null)) {
                    // An empty ack, or one whose only element is null, ends handling without an
                    // error.
                    return@Ack
                }
                if (it[0] == "success") {
                    json.decodeFromString<Any?>(it[1].toString())
                } else if (it[0] == true) {
                    json.decodeFromString<Any?>(it[0].toString())
                } else {
                    throw Throwable(it[1] as? String)
                }
            } catch (t: Throwable) {
                t.message
            }
        })
    }

    private fun updateStreams(streams: ArrayList<PublishedStreamDescription>) {
        // Stream lists are applied only while the state is CONNECTED. A late ack in any other
        // state is dropped.
        if (state != ConnectionState.CONNECTED) {
            return
        }
        // Observers clear their streams before onRoomJoined sends the new set, so streams missing
        // from the new list don't linger.
        connection.clearStreams()
        roomProperties?.streams = streams
        // The only caller runs after the reconnect handler's non-null check, and nothing shown
        // resets the field, so the !! holds there.
        storeRoomProperties(roomProperties!!)
    }

    fun addObserver(observer: LicodeRoomConnection) {
        connection.add(observer)
    }

    fun removeObserver(observer: LicodeRoomConnection) {
        connection.remove(observer)
    }

    /**
     * Streams are keyed by streamId. When ids repeat, the later description wins, and all streams
     * without an id share the one null key.
     */
    private fun storeRoomProperties(properties: RoomProperties) {
        val streamsMap = HashMap<String?, Stream>()
        roomProperties = properties
        properties.streams?.forEach {
            val stream = it.toStream()
            streamsMap.put(stream.streamId, stream)
        }
        properties.clientId?.let {
            // Without a clientId, the client-id header keeps whatever value it already had.
            headers.put("client-id", it)
        }
        // Observers get both the raw properties and the id-to-stream map built above.
        connection.onRoomJoined(properties, streamsMap)
    }

    /**
     * The socket check comes before the null check. With no socket, even a null message returns
     * quietly. With a socket, a null message throws to the caller instead of going through
     * notifyError.
     */
    fun sendHandshake(message: LicodeHandshakeMessage?) {
        val socket = socket ?: return
        if (message == null) {
            throw Throwable("Object to Emit was null")
        }
        val jsonObject = JSONObject(json.encodeToString(message))
        // Sent with an empty JSON object as the second argument and no ack, so delivery failures
        // are not reported.
        socket.emit("signaling_message", jsonObject, JSONObject())
    }

    /**
     * With a null socket, neither callback is called.
     */
    fun startBroadcast(stream: Stream, success: (String) -> Unit, error: (String) -> Unit) {
        socket?.emit("startBroadcast", JSONObject(json.encodeToString(StartStreamRequest(stream.streamId))), Ack {
            try {
                if (it.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }
                if (it.isEmpty() || (it.size == 1 && it[0] == null)) {
                    throw Throwable("response is null!!")
                }
                // Success needs element 0 to be false or null, and null only with more elements
                // after it, because a lone [null] was rejected above. Element 1 is then decoded as
                // a String and passed to success.
                if (it[0] != false && it[0] != null) {
                    throw Throwable(it[1] as? String)
                }
                val response = json.decodeFromString<String>(it[1].toString())
                runSafely { success.invoke(response) }
            } catch (t: Throwable) {
                runSafely { error.invoke(t.message ?: "Failed to convert response from server") }
            }
        })
    }

    fun stopBroadcast(broadcastId: String, success: () -> Unit, error: (String) -> Unit) {
        socket?.emit("stopBroadcast", JSONObject(json.encodeToString(StopStreamRequest(broadcastId))), Ack {
            try {
                if (it.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }
                if (it.isEmpty() || (it.size == 1 && it[0] == null)) {
                    throw Throwable("response is null!!")
                }
                // Reaching the decode needs exactly one non-null element. For example, [null,
                // "busy"] calls error with "busy". [x, 5] gets a null message, so error receives
                // "Failed to convert response from server".
                if (it.size != 1 || it[0] == null) {
                    throw Throwable(it[1] as? String)
                }
                json.decodeFromString<Any>(it[0].toString())
                runSafely { success() }
            } catch (t: Throwable) {
                runSafely { error.invoke(t.message ?: "Failed to convert response from server") }
            }
        })
    }

    fun publish(roomUser: RoomUser, stream: Stream, roomInfo: RoomInfo, streamType: Int?, success: (String) -> Unit, error: (String) -> Unit) {
        // The description is built before the socket check. With no socket, neither callback runs.
        // With a socket but no description, only error runs.
        val publishedStreamDescription = buildPublishedStreamDescription(roomUser, stream, roomInfo, streamType)
        val socket = socket ?: return
        if (publishedStreamDescription == null) {
            runSafely { error.invoke("Object to Emit was null") }
            return
        }
        // Emits the description, then an empty options object, then the ack.
        socket.emit("publish", JSONObject(json.encodeToString(publishedStreamDescription)), JSONObject(), Ack {
            try {
                if (it.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }
                if (it.isEmpty() || (it.size == 1 && it[0] == null)) {
                    throw Throwable("response is null!!")
                }
                // Element 0 null means failure, with element 1 as the message. Otherwise element 0
                // is decoded as a String and handed to success.
                if (it[0] == null) {
                    throw Throwable(it[1] as? String)
                } else {
                    val response = json.decodeFromString<String>(it[0].toString())
                    runSafely { success.invoke(response) }
                }
            } catch (t: Throwable) {
                runSafely { error.invoke(t.message ?: "Failed to convert response from server") }
            }
        })
    }

    /**
     * Same ack handling as unsubscribe: quiet returns, and results that are never reported.
     */
    fun unpublish(stream: Stream) {
        val socket = socket ?: return
        val streamId = stream.streamId ?: return
        socket.emit("unpublish", streamId, Ack {
            try {
                if (it.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }
                if (it.isEmpty() || (it.size == 1 && it[0] == null)) {
                    return@Ack
                }
                if (it[0] == "success") {
                    json.decodeFromString<Any?>(it[1].toString())
                } else if (it[0] == true) {
                    json.decodeFromString<Any?>(it[0].toString())
                } else {
                    throw Throwable(it[1] as? String)
                }
            } catch (t: Throwable) {
                t.message
            }
        })
    }

    fun subscribe(stream: Stream, muteOption: MuteStreamOption?, success: (Any?) -> Unit, error: (String?) -> Unit) {
        val socket = socket ?: return
        // The mute option is carried into the emitted description. When the mapping gives null,
        // the error callback gets "Object to Emit was null".
        val mappedRemote = stream.toPublishedStreamDescription(muteOption)
        if (mappedRemote == null) {
            runSafely { error.invoke("Object to Emit was null") }
            return
        }
        socket.emit("subscribe", JSONObject(json.encodeToString(mappedRemote)), JSONObject(), Ack {
            try {
                if (it.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }
                // An empty ack, or a lone [null], counts as success and passes null. Otherwise
                // element 0 must be non-null, or element 1 becomes the error message.
                if (!it.isEmpty() && !(it.size == 1 && it[0] == null)) {
                    if (it[0] == null) {
                        throw Throwable(it[1] as? String)
                    }
                    val json1 = json.decodeFromString<Any?>(it[0].toString())
                    runSafely { success.invoke(json1) }
                } else {
                    runSafely { success.invoke(null) }
                }
            } catch (t: Throwable) {
                runSafely { error.invoke(t.message ?: "Failed to convert response from server") }
            }
        })
    }

    /**
     * Every reported failure in this class goes through the proxy's onError.
     */
    private fun notifyError(message: String) {
        connection.onError(message)
    }
}

/*
 * Runs a reconnecting Socket.IO channel for dialing. It registers handlers for server-pushed room,
 * participant and user events, decodes each payload with kotlinx.serialization, and forwards the
 * result to one of two listener collections: dial listeners or incoming-call observers. Outgoing
 * requests are converted to JSON, emitted with a 15-second acknowledgement, decoded, and handed
 * back to caller callbacks through runOnMain, often via the small action classes at the bottom.
 * The connect methods write the access token or access link and the agreed terms into the shared
 * header map before connecting. Every emit sits inside socket?.let, so with no socket the request
 * is skipped silently and no callback runs.
 */
package com.privator.communication_center.networking.dial_channel

import android.util.Log
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.networking.BaseSocketChannel
import com.privator.communication_center.networking.ConnectionStatus
import com.privator.communication_center.networking.toDialError
import com.privator.communication_center.networking.SwitchboardAuth
import com.privator.communication_center.networking.toJson
import com.privator.communication_center.networking.models.ActiveCall
import com.privator.communication_center.networking.models.ActiveCallsListResponse
import com.privator.communication_center.networking.models.CallClientUser
import com.privator.communication_center.networking.models.CallClientUserDetailsUpdate
import com.privator.communication_center.networking.models.CallClientUserListRequest
import com.privator.communication_center.networking.models.CallClientUserRequest
import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.models.ResponseError
import io.socket.client.Ack
import com.privator.communication_center.networking.models.CallOptionResponse
import com.privator.communication_center.networking.models.ClientSupportDetails
import com.privator.communication_center.networking.models.ConnectionError
import com.privator.communication_center.networking.models.DeclineCallResponse
import com.privator.communication_center.networking.models.DialActionRequest
import com.privator.communication_center.networking.models.DialActionResponse
import com.privator.communication_center.networking.models.DialCallRequest
import com.privator.communication_center.networking.models.DialCallResponse
import com.privator.communication_center.networking.models.DialingHost
import com.privator.communication_center.networking.models.JoinCallRequest
import com.privator.communication_center.networking.models.ParticipantUpdateResponse
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.ResponseParseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.privator.communication_center.networking.models.RingingResponse
import com.privator.communication_center.networking.models.RoomLeaveRequest
import com.privator.communication_center.networking.models.RoomRequest
import com.privator.communication_center.networking.models.RoomResponse
import com.privator.communication_center.networking.models.StopDialResponse
import com.privator.communication_center.networking.models.logIfDeprecated
import com.privator.communication_center.networking.models.toEndReason
import com.privator.communication_center.networking.models.toParticipantStatus
import com.calmevo.socket_io.client.AckWithTimeOut
import com.calmevo.socket_io.client.NoAck
import com.calmevo.video_core_av.utils.extensions.json
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_networking.connector.Terms
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Proxy

/**
 * Adds dial-specific socket events and requests to the base socket channel and implements the
 * public dial channel interface. When no DialingHost is passed, a default one supplies the
 * endpoint.
 */
internal class DialChannel(
    configuration: Configuration,
    channelName: String?,
    dialingHost: DialingHost = DialingHost()
) : BaseSocketChannel<DialChannelListener, DialChannelListenerCollection>(channelName, configuration),
    com.privator.communication_center.networking.DialChannel {

    /**
     * Path, query and url are copied once from the dialing host during construction. They do not
     * follow later changes to that host.
     */
    override val path = dialingHost.path

    override val query = dialingHost.query

    override val url = dialingHost.url

    /**
     * Int.MAX_VALUE attempts makes the retry count effectively unlimited. Retries start at a 1000
     * ms delay, are capped at 5000 ms, and use a 0.5 randomization factor.
     */
    override val reconnectionAttempts: Int = Int.MAX_VALUE
    override val reconnectionDelay: Long = 1000L
    override val reconnectionDelayMax: Long = 5000L
    override val randomizationFactor: Double = 0.5
    override val reconnection: Boolean = true

    /**
     * Listener that receives various events relative the dialing socket channel
     */
    private var listeners: DialChannelListenerCollection = Proxy.newProxyInstance(
        DialChannelListenerCollection::class.java.classLoader,
        arrayOf(DialChannelListenerCollection::class.java),
        BaseObserverCollection<DialChannelListener>(ExecutorsServiceFactory.mainExecutorService)
    ) as DialChannelListenerCollection
    /**
     * Calls on the listener collection go through a java.lang.reflect.Proxy, so every interface
     * method is routed to the BaseObserverCollection invocation handler built with the main
     * executor service. setChannel replaces the whole collection.
     */
    override fun getChannel() = listeners
    override fun setChannel(channel: DialChannelListenerCollection) { listeners = channel }

    /**
     * Listener that receives incoming call events from the dialing channel
     */
    var incomingCallObserver: IncomingCallListenerCollection = Proxy.newProxyInstance(
        IncomingCallListenerCollection::class.java.classLoader,
        arrayOf(IncomingCallListenerCollection::class.java),
        BaseObserverCollection<IncomingCallListener>(ExecutorsServiceFactory.mainExecutorService)
    ) as IncomingCallListenerCollection

    /**
     * Authenticates the user on behalf of this channel
     */
    val eventHandler = SwitchboardAuth(configuration.logger, this)

    /**
     * This init block runs after the property initializers above it. As a result,
     * incomingCallObserver and eventHandler already exist when any registered handler can fire.
     */
    init {
        registerSocketListeners()
    }

    /**
     * Base registration runs first; the dial events are attached only if socket is non-null. Each
     * handler wraps decoding and dispatch in runCatching. A malformed payload or a failed non-null
     * assertion therefore only writes a log entry and never propagates out of the handler.
     */
    override fun registerSocketListeners() {
        super.registerSocketListeners()

        socket?.let { emitter ->
            // listen for client support details
            emitter.on("switchboard:client:deprecated") { args ->
                runCatching {
                    // The only effect is passing the decoded details and the configured logger to
                    // logIfDeprecated; no listener is notified.
                    val details = args.decode(ClientSupportDetails.serializer())
                    details.logIfDeprecated(configuration.logger)
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }

            // listen for dial events
            emitter.on("room:dial_incoming") { args ->
                runCatching {
                    // roomAlias and participants are asserted non-null, so an incoming dial
                    // missing either one is logged and dropped instead of reaching
                    // incomingCallObserver.
                    val call = args.decode(DialCallResponse.serializer())
                    incomingCallObserver.onIncomingCall(call.roomAlias!!, call.options, call.participants!!)
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            emitter.on("room:dial_answered") { args ->
                runCatching {
                    val call = args.decode(RoomResponse.serializer())
                    channel.onCallAnswered(call.roomAlias, call.userAlias)
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            // For declines and stops, the server's reason is mapped through toEndReason before
            // listeners are notified.
            emitter.on("room:dial_declined") { args ->
                runCatching {
                    val call = args.decode(DeclineCallResponse.serializer())
                    channel.onCallDeclined(call.roomAlias, call.userAlias, call.reason.toEndReason())
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            emitter.on("room:dial_stopped") { args ->
                runCatching {
                    val call = args.decode(StopDialResponse.serializer())
                    channel.onCallEnded(call.roomAlias, call.userAlias, call.reason.toEndReason())
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            // A deleted room is decoded with the same StopDialResponse shape as a stopped dial and
            // reported the same way, as an ended call.
            emitter.on("room:deleted") { args ->
                runCatching {
                    val call = args.decode(StopDialResponse.serializer())
                    channel.onCallEnded(call.roomAlias, call.userAlias, call.reason.toEndReason())
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }

            // listen for participant changed status
            emitter.on("room:participant_status_changed") { args ->
                runCatching {
                    val participantStatusChanged = args.decode(ParticipantUpdateResponse.serializer())
                    // onCallParticipantStatusChanged runs only when reason is non-null. An update
                    // without a reason is decoded and then ignored.
                    participantStatusChanged
                        .reason
                        ?.let { reason ->
                            channel.onCallParticipantStatusChanged(
                                participantStatusChanged.roomAlias,
                                participantStatusChanged.userAlias,
                                reason.toParticipantStatus()
                            )
                        }
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            // Same handling as room:participant_status_changed, under a second event name.
            emitter.on("room:participant:update") { args ->
                runCatching {
                    val participantStatusChanged = args.decode(ParticipantUpdateResponse.serializer())
                    participantStatusChanged
                        .reason
                        ?.let { reason ->
                            channel.onCallParticipantStatusChanged(
                                participantStatusChanged.roomAlias,
                                participantStatusChanged.userAlias,
                                reason.toParticipantStatus()
                            )
                        }
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            // Uses the same RoomResponse shape as answered events; listeners get only the room and
            // user alias.
            emitter.on("room:video_upgraded") { args ->
                runCatching {
                    val callType = args.decode(RoomResponse.serializer())
                    channel.onCallTypeUpgraded(callType.roomAlias, callType.userAlias)
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            emitter.on("user:update") { args ->
                runCatching {
                    val user = args.decode(CallClientUser.serializer())
                    channel.onUserUpdate(user)
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }

            // Receiving this list is what signals connection to listeners:
            // onActiveCallListReceived runs first, then onChannelConnected. If any entry lacks
            // roomAlias or participants, the map throws, the whole list is logged and dropped, and
            // neither callback runs.
            emitter.on("room:active_calls") { args ->
                runCatching {
                    val calls = args.decode(ListSerializer(DialCallResponse.serializer()))
                    val activeCalls = calls
                        .map { call ->
                            ActiveCall(
                                callId = call.roomAlias!!,
                                joinUrl = call.joinUrl,
                                callOptions = call.options,
                                participants = call.participants!!
                            )
                        }
                    channel.onActiveCallListReceived(activeCalls)
                    channel.onChannelConnected(this@DialChannel)
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
        }
    }

    fun setDialAccessLink(accessLink: String) {
        headers["access-link"] = accessLink
    }

    private fun setAccessToken(accessToken: String) {
        headers["access-token"] = accessToken
    }

    /**
     * Terms are joined by name with ';', so terms A and B give the header value "A;B". With no
     * terms the header is left as it was, so a value from an earlier connect remains. The token is
     * written before super.connect().
     */
    override fun connectWithAccessToken(accessToken: String, agreedTerms: Array<out Terms>) {
        if (agreedTerms.isNotEmpty()) headers["terms"] = agreedTerms.joinToString(";") { it.name }
        setAccessToken(accessToken)
        super.connect()
    }

    /**
     * Works like the token variant but writes access-link. An access-token header set earlier is
     * not removed.
     */
    override fun connectWithAccessLink(accessLink: String, agreedTerms: Array<out Terms>) {
        if (agreedTerms.isNotEmpty()) headers["terms"] = agreedTerms.joinToString(";") { it.name }
        setDialAccessLink(accessLink)
        super.connect()
    }

    /**
     * Resolves through the 15 s acknowledgement. A NoAck first argument means a timeout. A
     * response whose data has a callHost calls success. Any other response, including data without
     * a callHost, goes whole to error. Decode failures become ResponseParseError. Because error is
     * nullable, passing null makes all failures silent.
     */
    override fun answer(callID: String, success: (CallHost) -> Unit, error: ((Any?) -> Unit)?) {
        socket?.let {
            val request: Any = DialActionRequest(callID)
            it.emit("room:dial_answer", payloadOf(request), object :
                AckWithTimeOut(15000L) {
                override fun onSuccess(vararg args: Any) {
                    try {
                        if (args.firstOrNull() is NoAck) {
                            val timeoutError = ResponseTimeoutError()
                            runOnMain { error?.invoke(timeoutError) }
                        } else {
                            val response = args.decode(Response.serializer(DialActionResponse.serializer()))
                            runOnMain {
                                val data = response.data
                                if (data?.callHost != null) success(data.callHost!!) else error?.invoke(response)
                            }
                        }
                    } catch (e: Throwable) {
                        // The exception message becomes the reason; the fallback text is used when
                        // the message is null.
                        val parseError = ResponseParseError(reason = e.message ?: "unknown parse error")
                        runOnMain { error?.invoke(parseError) }
                    }
                }
            })
        }
    }

    /**
     * No outcome reaches the caller. A timeout is ignored too, because onSuccess also receives the
     * NoAck case and does nothing.
     */
    override fun dropGroup(users: List<String>) {
        socket?.let {
            val request: Any = CallClientUserListRequest(users)
            it.emit("users:sub", payloadOf(request), object : AckWithTimeOut(15000L) {
                // the acknowledgement carries nothing to handle
                override fun onSuccess(vararg args: Any) = Unit
            })
        }
    }

    /**
     * Mirrors dropGroup with users:unsub; no result is reported.
     */
    override fun removeGroup(users: List<String>) {
        socket?.let {
            val request: Any = CallClientUserListRequest(users)
            it.emit("users:unsub", payloadOf(request), object : AckWithTimeOut(15000L) {
                // the acknowledgement carries nothing to handle
                override fun onSuccess(vararg args: Any) = Unit
            })
        }
    }

    override fun removeObserver(observer: DialChannelListener) {
        channel.remove(observer)
    }

    override fun addObserver(observer: DialChannelListener) {
        channel.add(observer)
    }

    /**
     * Incoming-call observers live in a separate collection from the dial listeners added by
     * addObserver. Each registration method reaches only its own events.
     */
    override fun setDialState(observer: IncomingCallListener) {
        incomingCallObserver.add(observer)
    }

    /**
     * The connection error's data is converted with toDialError and surfaced to dial listeners as
     * an authentication error.
     */
    override fun onConnectionError(it: ConnectionError) {
        channel.onUserAuthenticationError(it.data.toDialError())
    }

    /**
     * Emits room:upgrade_video for the call ID. Any response with non-null data counts as success
     * and delivers that RoomResponse; otherwise the whole response goes to error. error is
     * required, so timeouts and decode failures always reach the caller.
     */
    override fun reconnectCall(callID: String, success: (RoomResponse) -> Unit, error: (Any?) -> Unit) {
        socket?.let {
            val request: Any = RoomRequest(callID)
            it.emit("room:upgrade_video", payloadOf(request), object :
                AckWithTimeOut(15000L) {
                override fun onSuccess(vararg args: Any) {
                    try {
                        if (args.firstOrNull() is NoAck) {
                            val timeoutError = ResponseTimeoutError()
                            runOnMain { error(timeoutError) }
                        } else {
                            val response = args.decode(Response.serializer(RoomResponse.serializer()))
                            runOnMain {
                                val data = response.data
                                if (data != null) success(data) else error(response)
                            }
                        }
                    } catch (e: Throwable) {
                        val parseError = ResponseParseError(reason = e.message ?: "unknown parse error")
                        runOnMain { error(parseError) }
                    }
                }
            })
        }
    }

    /**
     * When status is not CONNECTED, the call fails at once on the main thread with client_error
     * and the socket is not touched. If status is CONNECTED but socket is null, neither callback
     * ever runs. Recording, duration and callType are each null when options is null. Server
     * responses are judged by DialCallAction; timeouts and decode failures pass their own code and
     * message.
     */
    override fun call(
        users: List<String>,
        options: CallOptions?,
        success: (String, CallHost, CallOptionResponse?, BaseCallParticipants) -> Unit,
        error: (String?, String) -> Unit
    ) {
        if (status != ConnectionStatus.CONNECTED) {
            runOnMain(ChannelDisconnectedAction(error))
            return
        }
        val request: Any = DialCallRequest(
            users,
            options?.recording,
            options?.duration,
            options?.callType
        )
        socket?.let {
            it.emit("room:create", payloadOf(request), object :
                AckWithTimeOut(15000L) {
                override fun onSuccess(vararg args: Any) {
                    try {
                        if (args.firstOrNull() is NoAck) {
                            val timeoutError = ResponseTimeoutError()
                            runOnMain { error(timeoutError.code, timeoutError.message) }
                        } else {
                            val response = args.decode(Response.serializer(DialCallResponse.serializer()))
                            runOnMain(DialCallAction(response, error, success))
                        }
                    } catch (e: Throwable) {
                        val parseError = ResponseParseError(reason = e.message ?: "unknown parse error")
                        runOnMain { error(parseError.code, parseError.message) }
                    }
                }
            })
        }
    }

    /**
     * Joins by URL through room:join_url. It uses the same connection check and the same
     * DialCallAction handling as call, so both deliver room alias, host, options and participants
     * in the same form.
     */
    override fun startCall(
        url: String,
        success: (String, CallHost, CallOptionResponse?, BaseCallParticipants) -> Unit,
        error: (String?, String) -> Unit
    ) {
        if (status != ConnectionStatus.CONNECTED) {
            runOnMain(ChannelDisconnectedAction(error))
            return
        }
        socket?.let {
            val request: Any = JoinCallRequest(url)
            it.emit("room:join_url", payloadOf(request), object :
                AckWithTimeOut(15000L) {
                override fun onSuccess(vararg args: Any) {
                    try {
                        if (args.firstOrNull() is NoAck) {
                            val timeoutError = ResponseTimeoutError()
                            runOnMain { error(timeoutError.code, timeoutError.message) }
                        } else {
                            val response = args.decode(Response.serializer(DialCallResponse.serializer()))
                            runOnMain(DialCallAction(response, error, success))
                        }
                    } catch (e: Throwable) {
                        val parseError = ResponseParseError(reason = e.message ?: "unknown parse error")
                        runOnMain { error(parseError.code, parseError.message) }
                    }
                }
            })
        }
    }

    /**
     * Sends an empty-string payload through payloadOf. Entries are converted to ActiveCall before
     * anything is posted to main. If any entry lacks roomAlias or participants, the map throws and
     * the caller gets a ResponseParseError instead of a partial list.
     */
    override fun setCallbacks(success: (List<ActiveCall>) -> Unit, error: (Any?) -> Unit) {
        socket?.let {
            val request: Any = ""
            it.emit("room:get_active_calls_list", payloadOf(request), object :
                AckWithTimeOut(15000L) {
                override fun onSuccess(vararg args: Any) {
                    try {
                        if (args.firstOrNull() is NoAck) {
                            val timeoutError = ResponseTimeoutError()
                            runOnMain { error(timeoutError) }
                        } else {
                            val response = args.decode(Response.serializer(ActiveCallsListResponse.serializer()))
                            val data = response.data
                            if (data != null) {
                                val activeCalls = data.activeCalls
                                    .map { call ->
                                        ActiveCall(
                                            callId = call.roomAlias!!,
                                            joinUrl = call.joinUrl,
                                            callOptions = call.options,
                                            participants = call.participants!!
                                        )
                                    }
                                runOnMain { success(activeCalls) }
                            } else {
                                runOnMain { error(response) }
                            }
                        }
                    } catch (e: Throwable) {
                        val parseError = ResponseParseError(reason = e.message ?: "unknown parse error")
                        runOnMain { error(parseError) }
                    }
                }
            })
        }
    }

    /**
     * Sends the call ID and reason.description. Success needs only that the acknowledgement
     * decodes as a Response of RoomResponse, so a server reply of another shape reaches error even
     * though it arrived. Both callbacks are optional.
     */
    override fun hangUpCall(
        callID: String,
        reason: Call.EndReason.HungUp,
        success: (() -> Unit)?,
        error: ((Any?) -> Unit)?
    ) {
        socket?.let {
            val request: Any = RoomLeaveRequest(callID, reason.description)
            it.emit("room:leave", payloadOf(request), object :
                AckWithTimeOut(15000L) {
                override fun onSuccess(vararg args: Any) {
                    try {
                        if (args.firstOrNull() is NoAck) {
                            val timeoutError = ResponseTimeoutError()
                            runOnMain { error?.invoke(timeoutError) }
                        } else {
                            // the room response is only validated, its content is not needed
                            args.decode(Response.serializer(RoomResponse.serializer()))
                            runOnMain { success?.invoke() }
                        }
                    } catch (e: Throwable) {
                        val parseError = ResponseParseError(reason = e.message ?: "unknown parse error")
                        runOnMain { error?.invoke(parseError) }
                    }
                }
            })
        }
    }

    /**
     * success runs only for a decoded response with non-null data. There is no error callback, so
     * a timeout, a decode failure or null data results in no callback at all.
     */
    override fun fetchUsers(users: List<String>, success: (List<CallClientUser>) -> Unit) {
        socket?.let {
            val request: Any = CallClientUserListRequest(users)
            it.emit("users:get", payloadOf(request), object :
                AckWithTimeOut(15000L) {
                override fun onSuccess(vararg args: Any) {
                    try {
                        if (args.firstOrNull() is NoAck) {
                            ResponseTimeoutError()
                        } else {
                            val response =
                                args.decode(Response.serializer(ListSerializer(CallClientUser.serializer())))
                            runOnMain { response.data?.let { users -> success(users) } }
                        }
                    } catch (e: Throwable) {
                        ResponseParseError(reason = e.message ?: "unknown parse error")
                    }
                }
            })
        }
    }

    /**
     * GetUserAction chooses between success and an error message. Timeout and decode failures pass
     * only their message text, without a code.
     */
    override fun dialUser(user: String, success: (CallClientUser) -> Unit, error: (String) -> Unit) {
        socket?.let {
            val request: Any = CallClientUserRequest(user)
            it.emit("user:get", payloadOf(request), object :
                AckWithTimeOut(15000L) {
                override fun onSuccess(vararg args: Any) {
                    try {
                        if (args.firstOrNull() is NoAck) {
                            val timeoutError = ResponseTimeoutError()
                            runOnMain { error(timeoutError.message) }
                        } else {
                            val response = args.decode(Response.serializer(CallClientUser.serializer()))
                            runOnMain(GetUserAction(response, error, success))
                        }
                    } catch (e: Throwable) {
                        val parseError = ResponseParseError(reason = e.message ?: "unknown parse error")
                        runOnMain { error(parseError.message) }
                    }
                }
            })
        }
    }

    /**
     * Both constructor arguments of ResponseAckWithTimeOut forward to the same callback.
     * callback(true) happens only when the acknowledgement's data is exactly true; a timeout, a
     * decode failure, or data that is null or false all give false.
     */
    override fun transferCall(displayName: String?, imageUrl: String?, callback: (Boolean) -> Unit) {
        socket?.let {
            val request: Any = CallClientUserDetailsUpdate(displayName, imageUrl)
            it.emit("user:update", payloadOf(request), ResponseAckWithTimeOut({ ok -> runOnMain { callback(ok) } }, { ok -> runOnMain { callback(ok) } }))
        }
    }

    /**
     * Wraps the room alias in a RingingResponse and emits it on an event name this channel also
     * listens to. No result is reported to the caller.
     */
    override fun reject(roomAlias: String) {
        socket?.let {
            val request: Any = RingingResponse(roomAlias)
            it.emit("room:participant:update", payloadOf(request), object : AckWithTimeOut(15000L) {
                // the acknowledgement carries nothing to handle
                override fun onSuccess(vararg args: Any) = Unit
            })
        }
    }

    /**
     * SwitchboardAuth performs the token update. The access-token header is replaced only after it
     * succeeds, on the main thread and before success runs. On failure the previous header value
     * stays in place.
     */
    override fun answerCall(accessToken: String, success: () -> Unit, error: (String) -> Unit) {
        eventHandler.updateAccessToken(
            accessToken,
            {
                runOnMain {
                    setAccessToken(accessToken)
                    success()
                }
            },
            { message: String -> runOnMain { error(message) } }
        )
    }

    // Binary payloads are sent as they are, everything else as JSON
    private fun payloadOf(data: Any): Any? = if (data !is ByteArray) data.toJson() else data

    /**
     * Reads the socket arguments as [T]: an empty argument list or an argument list that already is a [T]
     * is taken as it is, a JSON object, a JSON array or a [T] in first position is used, anything else is re-encoded to JSON.
     */
    private inline fun <reified T> Array<out Any?>.decode(serializer: KSerializer<T>): T {
        // Branch order matters: the JSON checks come before the type checks, so a JSONObject or
        // JSONArray in first position is always parsed as text, even if T could match it directly.
        val first = firstOrNull()
        return when {
            isEmpty() -> this as T
            first is JSONObject -> json.decodeFromString(serializer, first().toString())
            first is JSONArray -> json.decodeFromString(serializer, first.toString())
            first is T -> first as T
            this is T -> this as T
            else -> runCatching {
                // The fallback re-encodes the whole argument array to JSON and decodes that text.
                // Any failure is rethrown by getOrThrow to the caller's catch or runCatching.
                json.decodeFromString(serializer, json.encodeToString(this))
            }.getOrThrow()
        }
    }

    /**
     * Both callbacks answer a server-initiated event by calling the Ack found among its arguments,
     * with a CallbackResponse converted to JSON. The success callback wraps the data; the error
     * callback wraps code and message in a ResponseError. If no Ack is present, the call does
     * nothing.
     */
    object AckCallbacks {
        class SuccessAckCallback(private val args: Array<out Any?>) : (Any?) -> Unit {
            override fun invoke(data: Any?) {
                // findLast is used because the Socket.IO client passes the acknowledgement
                // function after the data arguments.
                val ack = args.findLast { it is Ack } as? Ack
                ack?.call(CallbackResponse(data).toJson())
            }
        }

        class ErrorAckCallback(private val args: Array<out Any?>) : (String, String) -> Unit {
            override fun invoke(c: String, m: String) {
                val ack = args.findLast { it is Ack } as? Ack
                ack?.call(CallbackResponse(error = ResponseError(c, m)).toJson())
            }
        }
    }

    /**
     * Success needs roomAlias, callHost and participants all present; options may be null.
     * Otherwise onError gets the response error's code, which may be null, and its message, or
     * "Failed to create call" when there is no message.
     */
    internal class DialCallAction(private val response: Response<DialCallResponse>,
                                  private val onError: (String?, String) -> Unit,
                                  private val onSuccess: (String, CallHost, CallOptionResponse?, BaseCallParticipants) -> Unit) : () -> Unit {
        override fun invoke() {
            response.data?.takeIf { it.roomAlias != null && it.callHost != null && it.participants != null }?.also {
                // A data payload missing roomAlias, callHost or participants is reported through
                // onError.
                onSuccess(it.roomAlias!!, it.callHost!!, it.options, it.participants!!)
            } ?: onError(response.error?.code, response.error?.message ?: "Failed to create call")
        }

    }

    /**
     * The code client_error is fixed here, which lets call and startCall report disconnection
     * without any server round trip.
     */
    internal class ChannelDisconnectedAction(private val onError: (String, String) -> Unit) : () -> Unit {
        override fun invoke() {
            onError("client_error", "Channel is disconnected")
        }
    }

    /**
     * Only the message of the given ResponseError is passed on; its code is dropped.
     */
    internal class ErrorMessageAction2(private val onError: (String?) -> Unit, private val error: ResponseError) : () -> Unit {
        override fun invoke() {
            onError(error.message)
        }
    }

    /**
     * Any non-null data counts as success even if an error is also set. With null data, onError
     * gets the error message or "Failed to get user".
     */
    internal class GetUserAction(private val response: Response<CallClientUser>,
                                 private val onError: (String) -> Unit,
                                 private val onSuccess: (CallClientUser) -> Unit) : () -> Unit {
        override fun invoke() {
            response.data?.also {
                onSuccess(it)
            } ?: onError(response.error?.message ?: "Failed to get user")
        }
    }

    /**
     * Same behaviour as ErrorMessageAction2: only the message is passed on.
     */
    internal class ResponseErrorMessageAction(private val onError: (String?) -> Unit,
                                              private val error: ResponseError) : () -> Unit {
        override fun invoke() {
            onError(error.message)
        }
    }

    /**
     * With null data, nothing is called.
     */
    internal class GetUsersAction(private val response: Response<ArrayList<CallClientUser>>,
                                  private val onSuccess: (ArrayList<CallClientUser>) -> Unit) : () -> Unit {
        override fun invoke() {
            response.data?.also { onSuccess(it) }
        }
    }

    /**
     * A ResponseParseError is only logged through the configuration's logger, with message and
     * reason, and never reaches onError; with a null logger it leaves no trace. Every other
     * ResponseError passes its code and message to onError.
     */
    internal class ErrorHandlingAction(private val error: ResponseError,
                                       private val dialChannel: DialChannel,
                                       private val onError: (String?, String?) -> Unit) : () -> Unit {
        override fun invoke() {
            when (error) {
                is ResponseParseError -> dialChannel.configuration.logger?.error(256, message = "${error.message} with reason= ${error.reason}")
                else -> onError(error.code, error.message)
            }
        }
    }

    /**
     * On success only the room alias from data is passed on. Without data, onError gets the error
     * message or "Failed to upgrade".
     */
    internal class UpgradeRoomAction(private val response: Response<RoomResponse>,
                                     private val onError: (String) -> Unit,
                                     private val onSuccess: (String) -> Unit) : () -> Unit {
        override fun invoke() {
            response.data?.also { onSuccess(it.roomAlias) } ?: onError(response.error?.message ?: "Failed to upgrade")
        }
    }

    /**
     * Reduces an acknowledgement to a Boolean. A timeout or any decode failure calls
     * onFailure(false); otherwise onSuccess gets whether data equals true. For example, data null
     * or false gives onSuccess(false).
     */
    internal class ResponseAckWithTimeOut(private val onFailure: (Boolean) -> Unit, private val onSuccess: (Boolean) -> Unit) : AckWithTimeOut(15000) {
        override fun onSuccess(vararg args: Any?) {
            try {
                when (args.firstOrNull()) {
                    is NoAck -> {
                        ResponseTimeoutError()
                        onFailure(false)
                    }
                    else -> {
                        // The ack payload may be a Response, a JSONObject or raw values to re-encode
                        val response = when {
                            // Unlike decode, there is no JSONArray branch here. An array payload
                            // falls through to re-encoding, and only a JSONObject is parsed from
                            // its text directly.
                            args.isEmpty() -> args as Response<Boolean>
                            args.firstOrNull() is JSONObject -> json.decodeFromString<Response<Boolean>>(args.first().toString())
                            args.firstOrNull() is Response<*> -> args.firstOrNull() as Response<Boolean>
                            else -> kotlin.runCatching {
                                json.decodeFromString<Response<Boolean>>(json.encodeToString(args))
                            }.getOrThrow()
                        }
                        onSuccess.invoke(response.data == true)
                    }
                }
            } catch (e: Throwable) {
                ResponseParseError(reason = e.message ?: "unknown parse error")
                onFailure(false)
            }
        }
    }
}

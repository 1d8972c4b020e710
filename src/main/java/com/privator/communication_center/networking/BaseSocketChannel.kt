/*
 * Wraps a Socket.IO client socket as an abstract network channel. Subclasses supply the connection
 * settings, and the socket is built lazily from them together with a shared header map unless
 * setSocket supplies one. A connection status is driven both by the public connect, disconnect and
 * reconnect calls and by the lifecycle listeners that registerSocketListeners attaches. Those
 * listeners must be registered for a connection to ever reach CONNECTED. Subscribed server events
 * are decoded and handed to the observer collection along with callbacks that answer the server's
 * ack. Custom events are emitted with a 15 second ack timeout, and the reply or error is routed
 * back to the caller.
 */
package com.privator.communication_center.networking

import android.util.Log
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.models.ConnectionError
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseParseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.privator.communication_center.utils.postToMain
import io.socket.client.Ack
import com.calmevo.socket_io.client.AckWithTimeOut
import io.socket.client.IO
import com.calmevo.socket_io.client.NoAck
import io.socket.client.Socket
import io.socket.thread.EventThread
import com.calmevo.video_core_av.utils.extensions.json
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_utils.IntegrationInfo
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import java.util.Locale

abstract class BaseSocketChannel<T : ChannelObserver, F : ChannelObserverCollection<T>>(
    val userId: String?,
    val configuration: Configuration
) : NetworkChannel<T, F> {

    /**
     * Starts as DISCONNECTED, so the first connect() call passes its guard.
     */
    private var connectionStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED
    override fun getStatus() = connectionStatus
    override fun setStatus(status: ConnectionStatus) { connectionStatus = status }

    abstract val url: String

    abstract val path: String

    abstract val query: String

    abstract val reconnection: Boolean

    abstract val reconnectionAttempts: Int

    abstract val reconnectionDelay: Long

    abstract val reconnectionDelayMax: Long

    abstract val randomizationFactor: Double

    private val className = javaClass.name

    private val logger: PriorityLogger? = configuration.logger

    /**
     * These headers become the auth payload when the socket is built. The !! calls throw during
     * construction if IntegrationInfo.libInfo is null. "user-id" is added only for a non-null
     * userId. The connect listener later writes "socket-id" into this map.
     */
    protected val headers: MutableMap<String, String> =
        mutableMapOf(
            "User-Agent" to IntegrationInfo.toString(),
        ).apply {
            put("locale", Locale.getDefault().language)
            put("client", "android")
            put("sdk-name", IntegrationInfo.libInfo!!.name)
            put("sdk-version", IntegrationInfo.libInfo!!.version)
            userId?.let { put("user-id", it) }
            put("app-id", configuration.appId)
        }

    /**
     * Called when the socket reports a connection error
     */
    internal abstract fun onConnectionError(connectionError: ConnectionError)

    private var socketHolder: Socket? = null

    /**
     * Runs only on the first read of socket while no holder is set, so the subclass's abstract
     * settings are read at that point rather than during base construction. The same httpStack
     * serves both polling calls and websockets.
     */
    private val socketLazy = lazy {
        val options = IO.Options()
        options.transports = arrayOf("websocket", "polling")
        options.auth = headers
        options.extraHeaders = mapOf("User-Agent" to listOf(IntegrationInfo.toString()))
        options.reconnection = reconnection
        options.reconnectionAttempts = reconnectionAttempts
        options.path = path
        options.query = query
        options.reconnectionDelay = reconnectionDelay
        options.reconnectionDelayMax = reconnectionDelayMax
        options.randomizationFactor = randomizationFactor
        options.callFactory = configuration.httpStack
        options.webSocketFactory = configuration.httpStack
        IO.socket(url, options)
    }

    /**
     * A socket passed to setSocket takes precedence. Setting it back to null falls back to the
     * lazy socket, which is built if it does not yet exist.
     */
    val socket: Socket?
        get() = socketHolder ?: socketLazy.value

    /**
     * Requests the disconnection of the socket and notifies the channel observers
     */
    override fun disconnect() {
        // The status is set before the socket disconnects so that the resulting disconnect event
        // stops at onDisconnected's DISCONNECTED check. Observers are therefore notified once,
        // here.
        status = ConnectionStatus.DISCONNECTED
        socket?.disconnect()
        logger?.debug(
            256,
            message = "Request disconnection for ${socket?.id()} on ${javaClass.name}"
        )
        channel.onChannelDisconnected(this)
    }

    /**
     * Requests the connection of the socket if the channel is disconnected
     */
    override fun connect() {
        // Only a DISCONNECTED channel starts connecting. Calls made while CONNECTING, CONNECTED or
        // RECONNECTING do nothing.
        if (status != ConnectionStatus.DISCONNECTED) return
        status = ConnectionStatus.CONNECTING
        socket?.connect()
        logger?.debug(
            256,
            message = "Request connection for ${socket?.id()} on ${javaClass.name}"
        )
    }

    /**
     * Reconnect, the socket forcing instant disconnection
     */
    override fun reconnect() {
        // The status is set to CONNECTING on the socket's event thread, after the disconnect event and
        // before the new connection, so the following connect event is accepted.
        socket?.disconnect()
        EventThread.exec { status = ConnectionStatus.CONNECTING }
        socket?.connect()
    }

    fun runOnMain(block: () -> Unit) {
        postToMain { block() }
    }

    /**
     * Each name gets its own listener on the socket, so subscribing the same name twice delivers
     * its events twice. Example: args [JSONObject, Ack] gives a decoded payload, and the
     * observer's callbacks answer through that Ack.
     */
    override fun subscribe(eventNames: List<String>) {
        eventNames.forEach { eventName ->
            socket?.on(eventName) { args ->
                runCatching {
                    // The last argument before the ack (the server's ack comes last) is the payload:
                    // a JSONObject is decoded, anything else is passed as is, and with no arguments
                    // the empty array itself is passed.
                    val convertedArgs: Any? =
                        if (args.isNotEmpty()) {
                            if (args.lastOrNull { it !is Ack } is JSONObject) {
                                json.decodeFromString<Any?>(args.last { it !is Ack }.toString())
                            } else {
                                args.lastOrNull { it !is Ack }
                            }
                        } else {
                            args
                        }
                    // Both callbacks look up the last Ack in args. When the server sent none,
                    // calling them does nothing.
                    channel.onEventReceived(
                        CustomEvent(eventName, convertedArgs),
                        { value ->
                            (args.lastOrNull { it is Ack } as? Ack)?.call(
                                CallbackResponse(value).toJson()
                            )
                        },
                        { code, message ->
                            (args.lastOrNull { it is Ack } as? Ack)?.call(
                                CallbackResponse(
                                    error = ResponseError(code, message)
                                ).toJson()
                            )
                        }
                    )
                }.onFailure {
                    // Decode failures and exceptions from observers are only logged, so they do
                    // not propagate into the socket's listener call.
                    Log.e("Parse", "waitForResponse:$it")
                }
            }
        }
    }

    override fun unsubscribe(eventNames: List<String>) {
        // Removes every listener registered for each name on this socket, including ones that
        // subscribe did not add.
        eventNames.forEach { socket?.off(it) }
    }

    override fun sendCustomEvent(
        customEvent: CustomEvent,
        onResult: ((Any?) -> Unit)?,
        onError: ((String, String) -> Unit)?
    ) {
        // A ByteArray payload is sent unchanged; any other data goes through toJson. The ack
        // timeout is 15 * 1000 = 15000 ms.
        socket?.emit(
            customEvent.eventName,
            if (customEvent.data is ByteArray)
                customEvent.data
            else
                customEvent.data.toJson(),
            object : AckWithTimeOut(
                15 * 1000
            ) {
                override fun onSuccess(vararg args: Any?) {
                    try {
                        // A trailing NoAck is treated as the timeout case, and the caller gets a
                        // ResponseTimeoutError code and message instead of a result.
                        if (args.lastOrNull() is NoAck) {
                            val error = ResponseTimeoutError()
                            logger?.error(
                                256,
                                message = "Error sending custom event ${customEvent.eventName} -> ${customEvent.data}",
                            )
                            onError?.invoke(error.code, error.message)
                            return
                        }
                        // Unlike subscribe, this takes the last argument without skipping Acks.
                        // With no arguments, the empty array itself is passed to onResult.
                        val convertedArgs: Any? =
                            if (args.isNotEmpty()) {
                                if (args.lastOrNull() is JSONObject) {
                                    json.decodeFromString<Any?>(args.last().toString())
                                } else {
                                    args.lastOrNull()
                                }
                            } else {
                                args
                            }
                        onResult?.invoke(convertedArgs)
                    } catch (e: Throwable) {
                        // This also catches exceptions thrown by onResult, so a failing result
                        // handler leads to onError being called after it.
                        val error =
                            ResponseParseError(reason = e.message ?: "unknown parse error")
                        logger?.error(
                            256,
                            message = "Error sending custom event ${customEvent.eventName} -> ${customEvent.data}",
                        )
                        onError?.invoke(error.code, error.message)
                    }
                }
            }
        )
    }

    /**
     * Called when channel get disconnected
     */
    open fun onDisconnected(reason: String) {
        // Repeated disconnect events are ignored once DISCONNECTED. A client-reason disconnect
        // updates the status without notifying observers; other reasons, including server and
        // reconnect_failed, notify them.
        if (status == ConnectionStatus.DISCONNECTED) return
        status = ConnectionStatus.DISCONNECTED
        if (reason != CLIENT_DISCONNECT_REASON) {
            channel.onChannelDisconnected(this)
            logger?.debug(
                256,
                className,
                "Disconnection occurred for ${socket?.id()} with reason = $reason"
            )
        }
    }

    /**
     * Called when channel is connected
     */
    open fun onConnected() {
        // A connect event arriving while DISCONNECTED or already CONNECTED is ignored. For
        // example, one that follows a disconnect() call leaves the status DISCONNECTED.
        if (status != ConnectionStatus.CONNECTING && status != ConnectionStatus.RECONNECTING) return
        status = ConnectionStatus.CONNECTED
        logger?.debug(
            256,
            className,
            "Connected with ${socket?.id()}"
        )
    }

    open fun onReconnecting() {
        // Reconnect attempts can repeat, but observers hear only the first transition into
        // RECONNECTING.
        if (status == ConnectionStatus.RECONNECTING) return
        status = ConnectionStatus.RECONNECTING
        channel.onChannelReconnecting(this)
        logger?.debug(
            256,
            className,
            "Reconnection occurring for ${socket?.id()}"
        )
    }

    /**
     * Listeners attach to whichever socket is current when registerSocketListeners runs, so a
     * replacement socket needs its own registration afterwards.
     */
    fun setSocket(socket: Socket?) {
        socketHolder = socket
    }

    /**
     * Registers the listeners for the connection lifecycle events of the socket
     */
    open fun registerSocketListeners() {
        // When no socket is available, no listeners are registered and status changes then come
        // only from the public calls.
        val socket = socket ?: return
        socket.on("connect_error") { args ->
            runCatching {
                // A trailing JSONObject is decoded, and a trailing null or ConnectionError is
                // taken as is. Otherwise the whole argument array is re-encoded and decoded,
                // giving null on failure. A null result reports nothing and leaves the status
                // unchanged.
                val connectionError: ConnectionError? =
                    if (args.isEmpty()) {
                        args as ConnectionError
                    } else if (args.lastOrNull() is JSONObject) {
                        json.decodeFromString<ConnectionError?>(args.last().toString())
                    } else if (args.lastOrNull() == null || args.lastOrNull() is ConnectionError) {
                        args.lastOrNull() as ConnectionError?
                    } else {
                        runCatching {
                            json.decodeFromString<ConnectionError?>(json.encodeToString<Array<Any?>>(args))
                        }.getOrNull()
                    }
                // A parsed error is reported and then disconnect() marks the channel disconnected and
                // notifies observers.
                connectionError?.let {
                    // The error is reported before disconnect() so that the subclass sees it
                    // before observers learn of the disconnection.
                    onConnectionError(it)
                    disconnect()
                }
            }.onFailure {
                Log.e("Parse", "waitForResponse:$it")
            }
        }

        socket.on("connect") { args ->
            runCatching {
                if (args.isNotEmpty() && args.lastOrNull() is JSONObject) {
                    // The decoded value is discarded, so this step only makes malformed JSON skip
                    // onConnected through the failure branch.
                    json.decodeFromString<Any?>(args.last().toString())
                }
                onConnected()
                // The id is read after onConnected, so "socket-id" holds the id of the latest
                // connection.
                this@BaseSocketChannel.socket?.id()?.let { headers["socket-id"] = it }
            }.onFailure {
                Log.e("Parse", "waitForResponse:$it")
            }
        }

        // Reconnection events are listened for on the socket's manager, io(), rather than on the
        // socket itself.
        socket.io().on("reconnect_attempt") { args ->
            runCatching {
                if (args.isNotEmpty() && args.lastOrNull() is JSONObject) {
                    json.decodeFromString<Any?>(args.last().toString())
                }
                onReconnecting()
            }.onFailure {
                Log.e("Parse", "waitForResponse:$it")
            }
        }
        socket.io().on("reconnect_failed") { args ->
            runCatching {
                if (args.isNotEmpty() && args.lastOrNull() is JSONObject) {
                    json.decodeFromString<Any?>(args.last().toString())
                }
                // This fires when reconnection gives up. Because its reason differs from
                // CLIENT_DISCONNECT_REASON, observers are notified unless the channel is already
                // DISCONNECTED.
                onDisconnected(USER_DISCONNECT_REASON)
            }.onFailure {
                Log.e("Parse", "waitForResponse:$it")
            }
        }
        socket.on("disconnect") { args ->
            runCatching {
                val disconnectionReasons: ArrayList<String>? =
                    if (args.isEmpty()) {
                        args as ArrayList<String>
                    } else if (args.lastOrNull() is JSONObject) {
                        // The reasons are decoded with the same fallback order as connect_error. A
                        // failed fallback yields null.
                        json.decodeFromString<ArrayList<String>?>(args.last().toString())
                    } else if (args.lastOrNull() == null || args.lastOrNull() is ArrayList<*>) {
                        args.lastOrNull() as ArrayList<String>?
                    } else {
                        runCatching {
                            json.decodeFromString<ArrayList<String>?>(json.encodeToString<Array<Any?>>(args))
                        }.getOrNull()
                    }
                // Only a reason list containing SERVER_DISCONNECT_REASON notifies observers. For
                // example, ["io server disconnect"] notifies them, while a null list or any other
                // reason is handled as a silent client disconnect.
                if (disconnectionReasons?.contains(SERVER_DISCONNECT_REASON) == true) {
                    onDisconnected(SERVER_DISCONNECT_REASON)
                } else {
                    onDisconnected(CLIENT_DISCONNECT_REASON)
                }
            }.onFailure {
                Log.e("Parse", "waitForResponse:$it")
            }
        }
    }

    companion object {
        /**
         * These strings are the reasons compared in onDisconnected and in the disconnect listener.
         */
        const val SERVER_DISCONNECT_REASON = "io server disconnect"
        const val CLIENT_DISCONNECT_REASON = "io client disconnect"
        const val USER_DISCONNECT_REASON = "user disconnect"
    }
}

/*
 * Wraps a Socket.IO client as a connection provider that keeps a ConnectionState and passes each
 * real change on to the provider's connection. Subclasses supply the URL, path, query and
 * reconnection attempts, and the socket is built from them the first time socket is read.
 * registerListeners connects socket and manager events to the onConnected, onDisconnected and
 * onReconnecting callbacks. The headers map is handed to the socket as its auth data, and a
 * successful connect adds the socket id to that same map.
 */
package com.calmevo.video_core_av.networking.internal

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.socket.parser.Packet
import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.utils.extensions.executeSafely
import com.calmevo.video_core_av.utils.extensions.json
import com.calmevo.video_utils.IntegrationInfo
import java.lang.reflect.Field
import java.util.Collections
import java.util.Queue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONException
import org.json.JSONObject

internal abstract class SocketClient : ConnectionProvider {

    /**
     * Read once at construction; javaClass gives the concrete subclass, so log tags name that
     * subclass.
     */
    private val currentClassName = javaClass.name

    private val userAgent = "$IntegrationInfo WebRTC/5481"

    /**
     * This same map instance becomes the socket's auth when the socket is built; the !! on libInfo
     * makes construction throw if it is null.
     */
    protected val headers: MutableMap<String, String> = mutableMapOf<String, String>(Pair("User-Agent", userAgent)).apply {
        this["client"] = "android"
        this["sdk-name"] = IntegrationInfo.libInfo!!.name
        this["sdk-version"] = IntegrationInfo.libInfo!!.version
    }

    /**
     * On connect it checks the payload, empties the socket's pending send buffer, marks the client
     * connected and stores the socket id in headers. Any exception, including a reflection failure
     * in clearSendBuffer, goes to callback instead of propagating; registerListeners passes a null
     * callback, so there it is dropped.
     */
    class ConnectListener(private val callback: ((String) -> Unit)?, private val client: SocketClient, private val socket: Socket) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            runCatching {
                if (args.isNotEmpty()) {
                    if (args.firstOrNull() is JSONObject) {
                        // The decoded value is discarded; the call only makes a malformed JSON
                        // payload fail into onFailure before any state changes.
                        json.decodeFromString<Any?>(args.first().toString())
                    }
                }
                // clearSendBuffer is a protected extension member of SocketClient, so with(client)
                // brings it into scope for this listener's socket.
                with(client) { this@ConnectListener.socket.clearSendBuffer() }
                client.onConnected()
                client.socket?.id()?.let { id ->
                    client.headers["socket-id"] = id
                }
            }.onFailure {
                callback?.invoke(it.message ?: "failed to parse response")
            }
        }
    }

    /**
     * Registered on the manager, where the event follows the last of reconnectionAttempts failed
     * tries; it is handled as a disconnect.
     */
    class ReconnectFailedListener(private val callback: ((String) -> Unit)?, private val client: SocketClient) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            runCatching {
                if (args.isNotEmpty()) {
                    if (args.firstOrNull() is JSONObject) {
                        json.decodeFromString<Any?>(args.first().toString())
                    }
                }
                client.onDisconnected()
            }.onFailure {
                callback?.invoke(it.message ?: "failed to parse response")
            }
        }
    }

    /**
     * Runs for every reconnect attempt, but onReconnecting ignores repeats while already
     * RECONNECTING, so the connection is told only once per outage.
     */
    class ReconnectAttemptListener(private val callback: ((String) -> Unit)?, private val client: SocketClient) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            runCatching {
                if (args.isNotEmpty()) {
                    if (args.firstOrNull() is JSONObject) {
                        json.decodeFromString<Any?>(args.first().toString())
                    }
                }
                client.onReconnecting()
            }.onFailure {
                callback?.invoke(it.message ?: "failed to parse response")
            }
        }
    }

    /**
     * Turns the disconnect arguments into a string list and calls onDisconnected only when the
     * list contains "io server disconnect". Other reasons leave the state to the reconnection
     * listeners.
     */
    class DisconnectListener(private val callback: ((String) -> Unit)?, private val client: SocketClient) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            runCatching {
                val payload: ArrayList<String>? = when {
                    args.isEmpty() -> {
                        args as ArrayList<String>?
                    }
                    (args.firstOrNull() is JSONObject) -> {
                        val data = args.first().toString()
                        json.decodeFromString<ArrayList<String>?>(data)
                    }
                    else -> {
                        val first = args.firstOrNull()
                        if (first == null || first is ArrayList<*>) {
                            first as ArrayList<String>?
                        } else {
                            // A first value that is not a list goes through a JSON round trip; if
                            // that throws, payload is null and nothing is notified.
                            runCatching {
                                val res = json.encodeToString(args)
                                json.decodeFromString<ArrayList<String>?>(res)
                            }.getOrNull()
                        }
                    }
                }

                if (payload != null && payload.contains("io server disconnect")) client.onDisconnected()
            }.onFailure {
                callback?.invoke(it.message ?: "failed to parse response")
            }
        }
    }

    abstract val reconnectionAttempts: Int

    abstract val path: String?

    abstract val query: String

    abstract val url: String

    /**
     * Reading this builds the lazy socket on first access, so the subclass's abstract properties
     * must already be valid.
     */
    val socket: Socket?
        get() = currentSocket ?: socketLazy.value

    override var state: ConnectionState = ConnectionState.DISCONNECTED

    private var currentSocket: Socket? = null

    /**
     * forceNew gives this client its own manager instead of sharing one for the same URL. The user
     * agent goes both into auth, through headers, and into the HTTP extra headers.
     */
    private val socketLazy: Lazy<Socket> = lazy {
        IO.Options().apply {
            transports = arrayOf("websocket", "polling")
            auth = headers
            extraHeaders = Collections.singletonMap("User-Agent", listOf(userAgent))
            reconnection = true
            reconnectionAttempts = this@SocketClient.reconnectionAttempts
            query = this@SocketClient.query
            path = this@SocketClient.path
            forceNew = true
            reconnectionDelay = 2000
            callFactory = PrivatorCoreAV.httpStack
            webSocketFactory = PrivatorCoreAV.httpStack
        }.let {
            IO.socket(url, it)
        }
    }

    @Throws(JSONException::class)
    override fun connect() {
        // Only a DISCONNECTED client starts a connection, so calls while connecting, connected or
        // reconnecting do nothing. CONNECTING is set before connecting and stays until the connect
        // event arrives.
        if (state != ConnectionState.DISCONNECTED) return

        state = ConnectionState.CONNECTING

        socket?.connect()

        PrivatorCoreAV.logger?.debug(
            8,
            message = "Request connection for ${socket?.id()} on ${javaClass.name}"
        )
    }

    override fun onConnected() {
        // Repeated connect events, for example after a reconnection, notify the connection only
        // once per change.
        if (state == ConnectionState.CONNECTED) return

        state = ConnectionState.CONNECTED

        PrivatorCoreAV.logger?.debug(
            8,
            tag = currentClassName,
            message = "Connected with ${socket?.id()}"
        )

        connection.onConnected()
    }

    override fun disconnect() {
        // A client-side disconnect does not report "io server disconnect", so the state is reset
        // here directly. This lets connect() run again, and the connection is not notified.
        socket?.disconnect()

        PrivatorCoreAV.logger?.debug(
            8,
            message = "Request disconnection for ${socket?.id()} on ${javaClass.name}"
        )

        state = ConnectionState.DISCONNECTED
    }

    override fun onDisconnected() {
        // No guard here, so every disconnect event notifies the connection again.
        state = ConnectionState.DISCONNECTED

        connection.onDisconnected()

        PrivatorCoreAV.logger?.debug(
            8,
            tag = currentClassName,
            message = "Disconnection occurred for ${socket?.id()}"
        )
    }

    override fun onReconnecting() {
        if (state == ConnectionState.RECONNECTING) return

        state = ConnectionState.RECONNECTING

        connection.onReconnecting()

        PrivatorCoreAV.logger?.debug(
            8,
            tag = currentClassName,
            message = "Reconnection occurring for ${socket?.id()}"
        )
    }

    override fun registerListeners() {
        // Connect and disconnect are socket events, while reconnect_failed and reconnect_attempt
        // are emitted by the manager returned from io().
        socket?.apply {
            io().on("reconnect_failed", SocketClient.ReconnectFailedListener(null, this@SocketClient))
            on("connect", SocketClient.ConnectListener(null, this@SocketClient, this))
            io().on("reconnect_attempt", SocketClient.ReconnectAttemptListener(null, this@SocketClient))
            on("disconnect", SocketClient.DisconnectListener(null, this@SocketClient))
        }
    }

    // Empties the socket's private pending send buffer through reflection.
    @Throws(NoSuchFieldException::class, IllegalAccessException::class)
    protected fun Socket.clearSendBuffer() {
        // getDeclaredField searches only the runtime class, so NoSuchFieldException is thrown if
        // that class does not itself declare sendBuffer.
        val field: Field = this.javaClass.getDeclaredField("sendBuffer")
        field.isAccessible = true
        val queue = field[this] as Queue<Packet<Any>>
        // Clearing here drops every packet queued while offline, so none of them is sent after
        // connecting.
        queue.clear()
    }

    fun runSafely(block: () -> Unit) {
        executeSafely { block() }
    }
}

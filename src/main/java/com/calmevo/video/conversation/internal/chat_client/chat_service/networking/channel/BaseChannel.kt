/*
 * Tracks a Socket.IO connection's lifecycle as a ConnectionState in a StateFlow, driven both by
 * explicit connect, disconnect and reconnect calls and by socket and manager events.
 * bindSocketListeners must run before any event can change the state. Socket-level connect,
 * connect_error and disconnect events go through the nested handler classes, wrapped in
 * FunctionEmitterListener. Manager-level events from io() go to the private methods. Subclasses
 * supply the socket and logger, and every transition writes the one private mutableState.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel

import io.socket.client.Socket
import com.calmevo.video.conversation.internal.chat_client.utils.FunctionEmitterListener
import com.calmevo.video.conversation.internal.chat_client.utils.filterSendBuffer
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@PublishedApi
internal abstract class BaseChannel {
    abstract val socket: Socket
    abstract val logger: PriorityLogger?

    private val currentClassName = javaClass.name
    /**
     * Starts as Disconnected so the first connect() passes its guard.
     */
    private val mutableState: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState.Disconnected)
    /**
     * connect, disconnect handling, onConnected and reconnect all read this property, so an
     * override changes their guards.
     */
    open val state: StateFlow<ConnectionState> = mutableState

    /**
     * Runs on the socket's connect event; any exception goes to onError with a fallback text, and
     * bindSocketListeners passes no onError, so it is dropped there.
     */
    internal class ConnectHandler(
        private val onError: ((String) -> Unit)? = null,
        private val socket: Socket,
        private val channel: BaseChannel
    ) : (Array<Any?>) -> Unit {
        override fun invoke(args: Array<Any?>) {
            try {
                val response = if (args.isEmpty()) null else args[0].toString()
                // Hands the socket to filterSendBuffer before the state becomes Connected.
                filterSendBuffer(socket)
                channel.onConnected()
            } catch (ex: Throwable) {
                onError?.invoke(ex.message ?: "Failed to convert response from server")
            }
        }
    }

    /**
     * Only logs the first event argument; it does not change the state.
     */
    internal class ConnectErrorHandler(
        private val onError: ((String) -> Unit)? = null,
        private val channel: BaseChannel
    ) : (Array<Any?>) -> Unit {
        override fun invoke(args: Array<Any?>) {
            try {
                val response = if (args.isEmpty()) null else args[0].toString()
                channel.logger?.error(4096, channel.currentClassName, "Connect error with $response}")
            } catch (ex: Throwable) {
                onError?.invoke(ex.message ?: "Failed to convert response from server")
            }
        }
    }

    internal class DisconnectHandler(
        private val onError: ((String) -> Unit)? = null,
        private val channel: BaseChannel
    ) : (Array<Any?>) -> Unit {
        override fun invoke(args: Array<Any?>) {
            try {
                val response = if (args.isEmpty()) null else args[0].toString()
                // After disconnect() has already set Disconnected, this event skips
                // onSocketDisconnected, so the transition and its log happen once.
                if (channel.state.value !is ConnectionState.Disconnected) {
                    channel.onSocketDisconnected()
                }
            } catch (ex: Throwable) {
                onError?.invoke(ex.message ?: "Failed to convert response from server")
            }
        }
    }

    open fun bindSocketListeners() {
        val currentSocket = socket
        // Each socket event listener is registered only once
        if (!currentSocket.hasListeners("connect")) {
            currentSocket.on("connect", FunctionEmitterListener(ConnectHandler(socket = currentSocket, channel = this@BaseChannel)))
        }
        if (!currentSocket.hasListeners("connect_error")) {
            currentSocket.on("connect_error", FunctionEmitterListener(ConnectErrorHandler(channel = this@BaseChannel)))
        }
        if (!currentSocket.hasListeners("disconnect")) {
            currentSocket.on("disconnect", FunctionEmitterListener(DisconnectHandler(channel = this@BaseChannel)))
        }
        // Reconnection events come from the manager returned by io(), not from the socket itself;
        // reconnect_error is deliberately bound to a no-op.
        currentSocket.io().run {
            on("error", ::onError)
            on("reconnect", ::onReconnect)
            on("reconnect_attempt", ::onReconnectAttempt)
            on("reconnect_error", ::ignore)
            on("reconnect_failed", ::onReconnectFailed)
        }
    }

    open fun connect() {
        // Returns early from Connecting, Reconnecting or Connected, so repeated calls don't call
        // socket.connect() again.
        if (state.value !is ConnectionState.Disconnected) return
        mutableState.value = ConnectionState.Connecting
        socket.connect()
        logger?.debug(4096, message = "Request connection for ${socket.id()} on $currentClassName")
    }

    open fun disconnect() {
        // Sets Disconnected regardless of the current state.
        socket.disconnect()
        mutableState.value = ConnectionState.Disconnected
        logger?.debug(4096, message = "Request disconnection${socket.id()?.let { " for $it" }} on $currentClassName")
    }

    open fun onSocketDisconnected() {
        // We don't try to reconnect here
        mutableState.value = ConnectionState.Disconnected
        logger?.debug(4096, message = "Socket Disconnection occurred ${socket.id()?.let { "for $it" }.orEmpty()}")
    }

    open fun onConnected() {
        // A reconnect event that follows a connect event leaves the state alone and writes no
        // second log.
        if (state.value is ConnectionState.Connected) return
        mutableState.value = ConnectionState.Connected
        logger?.debug(4096, currentClassName, "Connected with ${socket.id()}")
    }

    private fun onReconnect(objects: Array<out Any?>) {
        onConnected()
    }

    private fun onReconnectAttempt(objects: Array<out Any?>) {
        reconnect()
    }

    open fun reconnect() {
        // Only records the state and does not touch the socket; the library's own reconnection
        // does the work, and later reconnect_attempt events return here early.
        if (state.value is ConnectionState.Reconnecting) return
        mutableState.value = ConnectionState.Reconnecting
        logger?.debug(4096, currentClassName, "Reconnection occurring for ${socket.id()}")
    }

    /**
     * Once the manager stops retrying, the state falls back to Disconnected, so connect() can
     * start over.
     */
    private fun onReconnectFailed(objects: Array<out Any?>) {
        onSocketDisconnected()
    }

    private fun onError(objects: Array<out Any?>) {
        logger?.error(4096, currentClassName, "Error with $objects}")
    }

    private fun ignore(objects: Array<out Any?>) = Unit
}

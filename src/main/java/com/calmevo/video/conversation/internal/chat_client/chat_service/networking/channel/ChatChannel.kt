/*
 * Configures the chat Socket.IO socket from a Configuration and binds the base lifecycle listeners
 * at construction. The init block runs after logger, maxReconnectionAttempts, endpoint and
 * socketLazy are initialised. bindSocketListeners reads socket, so the lazy block builds the
 * socket during construction.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel

import io.socket.client.IO
import io.socket.client.Socket
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_utils.IntegrationInfo
import com.calmevo.video_utils.logging.PriorityLogger

internal class ChatChannel(val configuration: Configuration) : BaseChannel() {
    override val logger: PriorityLogger? = configuration.logger
    // Reconnect forever
    val maxReconnectionAttempts: Int = Int.MAX_VALUE
    val endpoint: String = configuration.endpoint()

    private val socketLazy = lazy {
        val options = IO.Options().apply {
            // Tries WebSocket first and falls back to HTTP long-polling.
            transports = arrayOf("websocket", "polling")
            reconnection = true
            reconnectionAttempts = maxReconnectionAttempts
            // Waits 2000 ms before a reconnection attempt.
            reconnectionDelay = 2000
            path = "/chat"
            // Every header value is a one-item list; a missing libInfo yields a list holding null.
            extraHeaders = IntegrationInfo.run {
                mapOf(
                    "User-Agent" to listOf(IntegrationInfo.toString()),
                    "api-version" to listOf("1.0.0"),
                    "sdk-name" to listOf(libInfo?.name),
                    "sdk-version" to listOf(libInfo?.version),
                    "client" to listOf("Android"),
                    "subscription-type" to listOf("manual")
                )
            }
            // One httpStack serves both polling HTTP calls and WebSocket connections.
            val httpStack = configuration.httpStack
            callFactory = httpStack
            webSocketFactory = httpStack
        }
        IO.socket(endpoint, options)
    }
    override val socket: Socket get() = socketLazy.value

    init {
        bindSocketListeners()
    }

    internal companion object
}

/*
 * Connects to a call host over a socket, using the host's URL and path and passing its token in
 * the query, then turns server room events into callbacks on a call-channel observable. Listeners
 * are registered once, from the constructor. Each handler decodes its payload through
 * waitForResponse and forwards the result to `channel`. A decode failure is logged and never
 * reaches observers. Observers are added and removed through the same observable that the handlers
 * notify.
 */
package com.privator.communication_center.networking.call_channel

import android.util.Log
import com.privator.communication_center.networking.BaseSocketChannel
import com.privator.communication_center.networking.CallChannel
import com.privator.communication_center.networking.ConnectionStatus
import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.CallToken
import com.privator.communication_center.networking.models.CallUser
import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.models.ConnectionError
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.UserStatus
import com.privator.communication_center.networking.toJson
import io.socket.client.Ack
import com.calmevo.video_core_av.room.RoomToken
import com.calmevo.video_core_av.utils.extensions.json
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_utils.observer.ObserverFactory
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * One instance serves one call host, and its reconnection settings are fixed.
 */
internal class CallChannelImpl(
    userId: String,
    configuration: Configuration,
    val host: CallHost
) : BaseSocketChannel<CallChannelObserver, CallChannelObservable>(userId, configuration), CallChannel {

    override val path: String
        get() = host.path

    override val query: String
        get() = "token=${host.token}"

    override val url: String
        get() = host.url

    /**
     * The observable that getChannel returns; setChannel swaps it out, so observers added earlier
     * are no longer notified.
     */
    private var observers: CallChannelObservable = ObserverFactory.create()
    override fun getChannel() = observers
    override fun setChannel(channel: CallChannelObservable) {
            observers = channel
        }

    /**
     * Up to 14 reconnection tries, with delays starting at 1000 ms, capped at 5000 ms and jittered
     * by a factor of 0.5.
     */
    override val reconnectionAttempts = 14

    override val reconnectionDelay: Long
        get() = 1000

    override val reconnectionDelayMax: Long
        get() = 5000

    override val randomizationFactor: Double
        get() = 0.5

    override val reconnection
        get() = true

    override fun onConnectionError(connectionError: ConnectionError) {
    }

    /**
     * This block sits below the property initializers, so `observers` already exists when the
     * listeners are attached.
     */
    init {
        registerSocketListeners()
    }

    override fun registerSocketListeners() {
        super.registerSocketListeners()
        // When `socket` is null no listeners are attached, and this channel then never reports
        // anything.
        socket?.let { connectedSocket ->
            connectedSocket.on("connect") { args ->
                runCatching {
                    // A connect event has no arguments, so the payload is the empty array.
                    // Observers are told first, then "room:recording:init" is emitted.
                    args.waitForResponse<Any?> { _, _, _ ->
                        channel.onChannelConnected(this)
                        connectedSocket.emit("room:recording:init")
                    }
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
        }

        socket?.let { emitter ->
            emitter.on("tokenReceived") { args ->
                runCatching {
                    args.waitForResponse<CallToken> { data, _, _ ->
                        setStatus(ConnectionStatus.CONNECTED)
                        channel.onCallCreated(RoomToken(data.token), data.sessionAlias)
                    }
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            emitter.on("room:connectedUsers") { args ->
                runCatching {
                    // Only the map keys are used. Each key is reported as a separate connection,
                    // including users that were reported before.
                    args.waitForResponse<Map<String, CallUser>> { data, _, _ ->
                        data.forEach { (username, _) ->
                            channel.onCallUserConnection(username)
                        }
                    }
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            emitter.on("room:userConnection") { args ->
                runCatching {
                    args.waitForResponse<CallUser> { data, _, _ ->
                        channel.onCallUserConnection(data.userInfo.alias)
                    }
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            emitter.on("room:userDisconnection") { args ->
                runCatching {
                    args.waitForResponse<UserStatus> { data, _, _ ->
                        channel.onCallUserDisconnection(data.userAlias)
                    }
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
            emitter.on("error:socket:multiple") { args ->
                runCatching {
                    // The server reports that the same user is on another socket, and this is
                    // passed to observers as a call error.
                    args.waitForResponse<Any?> { _, _, _ ->
                        channel.onCallError(CallChannelException("This user is already in a call!"))
                    }
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }

            emitter.on("room:admin:kick") { args ->
                runCatching {
                    // This is the only handler that answers the server's ack. It calls
                    // onSuccess(null) after notifying observers.
                    args.waitForResponse<UserStatus> { data, onSuccess, _ ->
                        channel.onCallKickedByAdmin(data.userAlias)
                        onSuccess(null)
                    }
                }.onFailure {
                    Log.e("Parse", "waitForResponse:$it")
                }
            }
            // The start and stop events map to true and false, so observers see only the latest
            // recording state.
            emitter.on("room:recording:start") { args ->
                runCatching {
                    args.waitForResponse<Any?> { _, _, _ ->
                        channel.onCallRecordingStateChanged(true)
                    }
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }

            emitter.on("room:recording:stop") { args ->
                runCatching {
                    args.waitForResponse<Any?> { _, _, _ ->
                        channel.onCallRecordingStateChanged(false)
                    }
                }.onFailure { Log.e("Parse", "waitForResponse:$it") }
            }
        }
    }

    override fun removeObserver(observer: CallChannelObserver) {
        channel.remove(observer)
    }

    override fun addObserver(observer: CallChannelObserver) {
        channel.add(observer)
    }
}

/**
 * Decodes the event payload as [T] and hands it to [block] together with callbacks
 * that answer the event's ack with a success or an error response.
 */
private inline fun <reified T> Array<Any?>.waitForResponse(
    block: (payload: T, onSuccess: (value: Any?) -> Unit, onFailure: (c: String, m: String) -> Unit) -> Unit
) {
    val args = this
    // The first case that matches is used. For example, [JSONObject] is decoded from its text,
    // ["x"] with T = String yields "x", and an empty array needs a T that the array itself
    // satisfies, otherwise the cast throws. Any exception propagates to the caller's runCatching.
    val payload: T = when {
        args.isEmpty() -> args as T
        args.firstOrNull() is JSONObject -> json.decodeFromString<T>(args.first().toString())
        args.firstOrNull() is T -> args.firstOrNull() as T
        args is T -> args
        else -> runCatching { json.decodeFromString<T>(json.encodeToString(args)) }.getOrThrow()
    }
    // The ack is taken as the last Ack in the arguments. If there is none, both callbacks do
    // nothing.
    val onSuccess: (value: Any?) -> Unit = { value ->
        (args.lastOrNull { it is Ack } as? Ack)?.call(CallbackResponse(value).toJson())
    }
    // The code and message are wrapped in a ResponseError inside the CallbackResponse.
    val onFailure: (c: String, m: String) -> Unit = { c, m ->
        (args.lastOrNull { it is Ack } as? Ack)?.call(CallbackResponse(error = ResponseError(c, m)).toJson())
    }
    block(payload, onSuccess, onFailure)
}

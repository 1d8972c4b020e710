package com.privator.communication_center.networking

import android.util.Log

import com.privator.communication_center.networking.dial_channel.DialChannel
import com.privator.communication_center.networking.dial_channel.DialChannelRejection
import com.privator.communication_center.networking.models.AuthIsAboutToExpire
import com.privator.communication_center.networking.models.AuthRequest
import com.privator.communication_center.networking.models.AuthResponse
import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.models.ForceDisconnectEvent
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseParseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import io.socket.client.Ack
import com.calmevo.socket_io.client.AckWithTimeOut
import com.calmevo.socket_io.client.NoAck
import io.socket.emitter.Emitter
import com.calmevo.video_core_av.utils.extensions.json
import com.calmevo.video_utils.logging.PriorityLogger

import java.util.Date

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import org.json.JSONObject

/**
 * Binds its server listeners once, at construction; if the channel has no socket then, no listener
 * is bound and the flag stays false.
 */
internal class SwitchboardAuth(private val logger: PriorityLogger?, private val channel: DialChannel) {

    private var authenticated = false

    init {
        // bind to switchboard:connected event
        channel.socket?.on("switchboard:connected", AuthenticatedListener())

        // bind to switchboard:access_token:is_about_to_expire event
        channel.socket?.on("switchboard:access_token:is_about_to_expire", AboutToExpireListener())

        // bind to the user:force_disconnect event
        channel.socket?.on("user:force_disconnect", ForceDisconnectListener())
    }

    /**
     * Checks if the internal socket is authenticated with the provided access token
     */
    fun isAuthenticated() = authenticated

    /**
     * Updates the access token for the socket
     *
     * @param accessToken the new access token
     */
    fun updateAccessToken(accessToken: String, success: () -> Unit, error: (String) -> Unit) {
        // The ack waits up to 15000 ms (15 s) for the server reply before the timeout path runs.
        channel.socket?.emit("switchboard:access_token:update", AuthRequest(accessToken).toJson(), object : AckWithTimeOut(15000L) {
            override fun onSuccess(vararg args: Any?) {
                try {
                    // A NoAck as first argument marks the timeout; it is reported both to the
                    // channel and to the error callback.
                    if (args.firstOrNull() is NoAck) {
                        ResponseTimeoutError().apply {
                            channel.channel.onUserAuthenticationError(this.toDialError())
                            error.invoke(this.message)
                        }
                    } else {
                        // An error in the parsed ack payload is reported like the timeout;
                        // a parse failure jumps to the catch and reports an error instead.
                        args.getAs<CallbackResponse>().error?.apply {
                            channel.channel.onUserAuthenticationError(this.toDialError())
                            error.invoke(this.message)
                        } ?: success.invoke()
                    }
                } catch (thr: Throwable) {
                    // Exceptions may carry no message, so a fixed text keeps the error callback
                    // non-null.
                    ResponseParseError(reason = thr.message ?: "unknown parse error").apply {
                        channel.channel.onUserAuthenticationError(this.toDialError())
                        error.invoke(this.message)
                    }
                }
            }
        })
    }

    /**
     * Listener called from the server with a [AuthResponse] when the client is authenticated
     */
    inner class AuthenticatedListener : Emitter.Listener {
        override fun call(vararg os: Any?) {
            // Any parse or callback failure is logged and dropped, so the authenticated flag keeps
            // its previous value.
            try {
            //load item from any array of object of the ack callback
            val response = os.getAs<AuthResponse>()

            //ack callbacks to reply to the server, not used here
            AuthenticatedAckSuccess(os)
            AuthenticatedAckError(os)

                // set authentication status
                channel.channel.onUserAuthenticated(response.user, response.company)

                // update expired listener
                channel.socket?.off("switchboard:access_token:expired")
                // Set only after onUserAuthenticated returned without throwing.
                authenticated = true

                // bind to switchboard:access_token:expired event
                channel.socket?.on("switchboard:access_token:expired", AccessTokenExpiredListener(this@SwitchboardAuth))
            } catch (thr: Throwable) {
                Log.e("Parse", "waitForResponse:$thr")
            }
        }

        inner class AuthenticatedAckSuccess(private val args: Array<out Any?>) : (Any?) -> Unit {
            override fun invoke(arg: Any?) = args.sendSuccess(arg)
        }

        inner class AuthenticatedAckError(private val args: Array<out Any?>) : (String, String) -> Unit {
            override fun invoke(code: String, message: String) = args.sendError(code, message)
        }
    }

    /**
     * Listener of the access token expired event from the server
     */
    inner class AccessTokenExpiredListener(private val auth: SwitchboardAuth) : Emitter.Listener {
        override fun call(vararg os: Any?) {
            try {
            //load item from any array of object of the ack callback
            os.getAs<Any?>()

            //ack callbacks to reply to the server, not used here
            AccessTokenExpiredAckSuccess(os)
            AccessTokenExpiredAckError(os)

                // Cleared before notifying, so code reacting to the error already sees
                // isAuthenticated() as false.
                auth.authenticated = false
                auth.channel.channel.onUserAuthenticationError(DialChannelRejection("Credentials expired"))
            } catch (thr: Throwable) {
                Log.e("Parse", "waitForResponse:$thr")
            }
        }

        inner class AccessTokenExpiredAckSuccess(private val args: Array<out Any?>) : (Any?) -> Unit {
            override fun invoke(arg: Any?) = args.sendSuccess(arg)
        }

        inner class AccessTokenExpiredAckError(private val args: Array<out Any?>) : (String, String) -> Unit {
            override fun invoke(code: String, message: String) = args.sendError(code, message)
        }
    }

    /**
     * Listener of the access token about to expired event from the server
     */
    private inner class AboutToExpireListener : Emitter.Listener {
        @OptIn(kotlin.time.ExperimentalTime::class)
        override fun call(vararg os: Any?) {
            try {
            //load item from any array of object of the ack callback
            val response = os.getAs<AuthIsAboutToExpire>()

            //ack callbacks to reply to the server, not used here
            AboutToExpireAckSuccess(os)
            AboutToExpireAckError(os)

                channel.channel.onUserAuthenticationIsAboutToExpire(Date(kotlin.time.Instant.parse(response.expiresAt).toEpochMilliseconds()))
            } catch (thr: Throwable) {
                Log.e("Parse", "waitForResponse:$thr")
            }
        }

        inner class AboutToExpireAckSuccess(private val args: Array<out Any?>) : (Any?) -> Unit {
            override fun invoke(arg: Any?) = args.sendSuccess(arg)
        }

        inner class AboutToExpireAckError(private val args: Array<out Any?>) : (String, String) -> Unit {
            override fun invoke(code: String, message: String) = args.sendError(code, message)
        }
    }

    /**
     * Listener of the force disconnect event from the server
     */
    private inner class ForceDisconnectListener : Emitter.Listener {
        override fun call(vararg os: Any?) {
            try {
            //load item from any array of object of the ack callback
            val response = os.getAs<ForceDisconnectEvent>()

            //ack callbacks to reply to the server, not used here
            ForceDisconnectAckSuccess(os)
            ForceDisconnectAckError(os)

                channel.channel.onUserForceDisconnected(response.reason)
            } catch (thr: Throwable) {
                Log.e("Parse", "waitForResponse:$thr")
            }
        }

        inner class ForceDisconnectAckSuccess(private val args: Array<out Any?>) : (Any?) -> Unit {
            override fun invoke(arg: Any?) = args.sendSuccess(arg)
        }

        inner class ForceDisconnectAckError(private val args: Array<out Any?>) : (String, String) -> Unit {
            override fun invoke(code: String, message: String) = args.sendError(code, message)
        }
    }
}

/**
 * Reads the payload of a socket event as [T], decoding it from json when needed
 */
private inline fun <reified T> Array<out Any?>.getAs(): T = when {
    // An empty array is cast directly, which only succeeds when T accepts an array, such as Any?;
    // otherwise the cast throws and the caller's catch logs it.
    isEmpty() -> this as T
    // The order matters: a JSONObject payload is decoded from its text, a value already of type T
    // is returned as is, and only then is the whole array tried as T or round-tripped through
    // json.
    firstOrNull() is JSONObject -> json.decodeFromString<T>(first().toString())
    firstOrNull() is T -> firstOrNull() as T
    this is T -> this as T
    else -> runCatching { json.decodeFromString<T>(json.encodeToString(this)) }.getOrThrow()
}

/**
 * Replies with a success to the last ack found in the event arguments, if any
 */
private fun Array<out Any?>.sendSuccess(data: Any?) {
    // The ack is searched from the end of the arguments; with no ack present, nothing is sent and
    // no error is raised.
    val ack = lastOrNull { it is Ack } as? Ack ?: return
    // The reply is wrapped as a CallbackResponse carrying the data.
    ack.call(CallbackResponse(data).toJson())
}

/**
 * Replies with an error to the last ack found in the event arguments, if any
 */
private fun Array<out Any?>.sendError(code: String, message: String) {
    val ack = lastOrNull { it is Ack } as? Ack ?: return
    // The reply is wrapped as a CallbackResponse carrying a ResponseError.
    ack.call(CallbackResponse(error = ResponseError(code, message)).toJson())
}

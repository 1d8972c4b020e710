/*
 * Wraps Socket.IO emitter traffic in typed helpers. Outgoing payloads are turned into a JSONObject
 * where possible and sent with an acknowledgement whose reply is decoded into the caller's type
 * through kotlinx.serialization. Incoming events are decoded by parseArgs using the same rules.
 * onParsedEvent gives its handler reply lambdas that answer through an Ack found among the event
 * arguments. Decode failures go to the error callback when sending and to the log when receiving.
 */
package com.privator.communication_center.networking

import android.util.Log
import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseParseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import io.socket.client.Ack
import com.calmevo.socket_io.client.AckWithTimeOut
import com.calmevo.socket_io.client.NoAck
import io.socket.emitter.Emitter
import com.calmevo.video_core_av.utils.extensions.json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.serializer
import org.json.JSONObject

/**
 * @suppress
 */
internal fun Any?.toJson() = ensureJsonObject(this)

/**
 * @suppress
 */
private fun ensureJsonObject(response: Any?): Any? {
    // A null payload is sent as an empty JSONObject rather than as null.
    if (response == null) return JSONObject()

    // Strings are parsed as JSON text. Other values are serialized with the serializer for their
    // runtime class and then parsed back into a JSONObject.
    val result =
        if (response is String) runCatching { JSONObject(response) }
        else runCatching { JSONObject(json.encodeToString(serializer(response.javaClass), response)) }

    // If parsing or serialization fails, for example on plain text or a class with no serializer,
    // the original value is sent unchanged.
    return result.getOrElse { response }
}

/**
 * @suppress
 */
internal inline fun <reified T> Emitter.emitWithCallbacks(event: String, data: Any?, noinline success: (response: T) -> Unit = {}, noinline error: (error: ResponseError) -> Unit = {}) {
    // Binary payloads skip JSON conversion so they go out as raw bytes.
    var sendData = if (data !is ByteArray) data.toJson() else data
    emit(event, sendData, object : AckWithTimeOut(15000) {

        override fun onSuccess(vararg args: Any?) {
            var response: Any? = args
            try {
                // A leading NoAck argument is reported as a ResponseTimeoutError, and success is
                // not called.
                if (args.firstOrNull() is NoAck) error(ResponseTimeoutError())
                else {
                    // With no arguments, the response is the empty array itself. A JSONObject is
                    // decoded from its text, and a value already of type T is passed on. In any
                    // other case the args array stays the response, and the cast on the next step
                    // fails.
                    if (args.isEmpty()) response = args
                    else if (args.firstOrNull() is JSONObject) response = json.decodeFromString<T>("${args.first()}")
                    else if (args.firstOrNull() is T) response = args.firstOrNull()
                    success(response as T)
                }
            } catch (e: Throwable) {
                // Any throwable is reported as a ResponseParseError. This includes a failed cast
                // and anything thrown inside the success callback.
                error(ResponseParseError(reason = e.message ?: "unknown parse error"))
            }

        }
    })
}

/**
 * @suppress
 */
internal inline fun <reified T> Emitter.onParsedEvent(event: String, noinline success: (response: T, success: (response: Any?) -> Unit, error: (code: String, message: String) -> Unit) -> Unit) {
    this.on(event) { args: Array<out Any?> ->
        val throwable = runCatching {
            args.parseArgs<T> { response ->
                val resultSuccess: (response: Any?) -> Unit = { result ->
                    var cb: Ack? = null
                    for (i in args.indices.reversed()) {
                        // The scan runs from the last argument backwards, so the last Ack wins.
                        // With no Ack present the reply is dropped.
                        if (args[i] is Ack) {
                            cb = args[i] as Ack
                            break
                        }
                    }
                    cb?.call(CallbackResponse(result).toJson())
                    Unit
                }
                val resultError: (code: String, message: String) -> Unit = { code, message ->
                    var cb: Ack? = null
                    for (i in args.indices.reversed()) {
                        if (args[i] is Ack) {
                            cb = args[i] as Ack
                            break
                        }
                    }
                    cb?.call(CallbackResponse(error = ResponseError(code, message)).toJson())
                }
                // Only this handler receives the reply lambdas. It must call one of them for the
                // sender to get an answer.
                success(response, resultSuccess, resultError)
            }
        }.exceptionOrNull()
        // Decode or handler failures are logged only and never reach the caller.
        throwable?.also { Log.e("Parse", "waitForResponse:${throwable}") }
    }
}

/**
 * @suppress
 */
private inline fun <reified T> Array<out Any?>.parseArgs(l: (T) -> Unit) {
    // The rules match emitWithCallbacks. For T = String and a first argument of "ok", the handler
    // gets "ok". A mismatched type makes the cast throw.
    var argToParse: Any?
    if (isEmpty()) argToParse = this
    else if (firstOrNull() is JSONObject) { // JSON payloads are decoded into the requested type
        argToParse = json.decodeFromString<T>("${first()}")
    } else argToParse = if (firstOrNull() is T) firstOrNull() else this
    l(argToParse as T)
}

/**
 * @suppress
 */
internal inline fun <reified T> Emitter.onEventReceived(event: String, noinline success: (response: T) -> Unit) {
    this.on(event) { args: Array<out Any?> ->
        val throwable = runCatching {
            args.parseArgs<T> { response ->
                val resultSuccess: (response: Any?) -> Unit = { result ->
                    var cb: Ack? = null
                    for (i in args.indices.reversed()) {
                        if (args[i] is Ack) {
                            cb = args[i] as Ack
                            break
                        }
                    }
                    cb?.call(CallbackResponse(result).toJson())
                    Unit
                }
                val resultError: (code: String, message: String) -> Unit = { code, message ->
                    var cb: Ack? = null
                    for (i in args.indices.reversed()) {
                        if (args[i] is Ack) {
                            cb = args[i] as Ack
                            break
                        }
                    }
                    cb?.call(CallbackResponse(error = ResponseError(code, message)).toJson())
                }
                // Only the decoded value reaches the handler.
                success(response)
            }
        }.exceptionOrNull()
        throwable?.also { Log.e("Parse", "waitForResponse:${throwable}") }
    }
}

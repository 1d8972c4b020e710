/*
 * Acknowledgement callback built with a timeout value of 15000 that sorts the server's reply into
 * a timeout error, null, a decoded JSON value, the raw first argument, or a parse error.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.ResponseParseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.calmevo.socket_io.client.AckWithTimeOut
import com.calmevo.socket_io.client.NoAck
import com.calmevo.video_core_av.utils.extensions.json
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

internal class ParseAckCallback : AckWithTimeOut(15000L) {

    override fun onSuccess(vararg args: Any) {
        // The parsed response is built but not used further.
        try {
            // NoAck is tested first so a timed-out reply never counts as data; an empty argument
            // list yields null.
            when {
                args.firstOrNull() is NoAck -> ResponseTimeoutError()
                args.isEmpty() -> null
                args.firstOrNull() is JSONObject -> json.decodeFromString<Any>(args.last().toString())
                args.firstOrNull() is Any -> args.firstOrNull() as Any
                else -> null
            }
        } catch (throwable: Throwable) {
            // A decoding exception becomes a ResponseParseError with its message, or "unknown
            // parse error" when the exception has none.
            ResponseParseError(reason = throwable.message ?: "unknown parse error")
        }
    }
}

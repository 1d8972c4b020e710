/*
 * Turns an error code and message into a reply on a socket event's acknowledgement, sent as a JSON
 * CallbackResponse whose error field holds both values.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.toJson
import io.socket.client.Ack

internal class ErrorAckHandler(private val args: Array<out Any>) : (String, String) -> Unit {
    override fun invoke(code: String, message: String) {
        // Takes the last Ack among the event arguments, so an Ack need not be the final argument;
        // with no Ack present the error is dropped and nothing is sent.
        val ack = args.lastOrNull { it is Ack } as? Ack ?: return
        ack.call(CallbackResponse(error = ResponseError(code, message)).toJson())
    }
}

/*
 * Replies to a socket.io event with an error: the code and message become the error of a
 * CallbackResponse, which is sent as JSON through the event's Ack.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.toJson
import io.socket.client.Ack

class AckErrorRelay2(private val args: Array<Any?>) : (String, String) -> Unit {

    /**
     * No reply is sent when the arguments hold no Ack.
     */
    override fun invoke(code: String, message: String) {
        // the acknowledgement is the last Ack among the event arguments
        (args.lastOrNull { it is Ack } as? Ack)?.call(CallbackResponse(error = ResponseError(code, message)).toJson())
    }
}

/*
 * Wraps a result, which may be null, in a CallbackResponse's data field and sends it as JSON
 * through the event's acknowledgement.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.toJson
import io.socket.client.Ack

internal class SuccessAckHandlerC(private val args: Array<out Any>) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // The search runs from the end of the arguments; when no Ack exists, nothing is sent.
        val ack = args.lastOrNull { it is Ack } as? Ack ?: return
        ack.call(CallbackResponse(data = result).toJson())
    }
}

/*
 * Sends a successful result back through a socket event's acknowledgement as a JSON
 * CallbackResponse whose data field holds the result.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.toJson
import io.socket.client.Ack

internal class SuccessAckHandler(private val args: Array<out Any>) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // Uses the last Ack among the arguments; if none exists, the result is discarded.
        val ack = args.lastOrNull { it is Ack } as? Ack ?: return
        ack.call(CallbackResponse(data = result).toJson())
    }
}

package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.toJson
import io.socket.client.Ack

/**
 * Relays a success reply back to the socket.io sender; if the event carried no Ack, nothing is
 * sent.
 */
class AckSuccessRelay4(private val args: Array<Any?>) : (Any?) -> Unit {

    /**
     * The response is wrapped in CallbackResponse and sent as JSON.
     */
    override fun invoke(response: Any?) {
        // the acknowledgement is the last Ack among the event arguments
        (args.lastOrNull { it is Ack } as? Ack)?.call(CallbackResponse(response).toJson())
    }
}

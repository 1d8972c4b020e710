/*
 * Passes each incoming call it is invoked with straight to the client's incoming-call observers,
 * with no filtering.
 */
package com.privator.communication_center.call_client

import com.privator.communication_center.call.IncomingCall

internal class ActiveCallIncomingForwarder(private val client: CallClient) :
    (IncomingCall) -> Unit {

    override fun invoke(incomingCall: IncomingCall) {
        client.incomingCallObservers.onIncomingCall(incomingCall)
    }
}

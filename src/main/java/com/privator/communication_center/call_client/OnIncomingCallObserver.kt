/*
 * Callback interface with one method that receives an IncomingCall.
 */
package com.privator.communication_center.call_client

import com.privator.communication_center.call.IncomingCall

interface OnIncomingCallObserver {

    fun onIncomingCall(incomingCall: IncomingCall)
}

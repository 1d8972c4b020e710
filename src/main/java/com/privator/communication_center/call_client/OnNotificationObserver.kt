/*
 * Internal callback pair that reports either a username with its IncomingCall, or an error text
 * with a token.
 */
package com.privator.communication_center.call_client

import com.privator.communication_center.call.IncomingCall

internal interface OnNotificationObserver {

    fun onSuccess(username: String, incomingCall: IncomingCall)

    fun onError(error: String, token: String)
}

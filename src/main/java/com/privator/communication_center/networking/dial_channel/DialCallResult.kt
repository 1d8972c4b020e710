/*
 * Dispatches a call-creation Response: without data, onError gets the error code, which may be
 * null, and the message or a fixed fallback, and with data, onSuccess gets alias, host, options
 * and participants.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.CallOptionResponse
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.DialCallResponse

internal class DialCallResult(
    private val response: Response<DialCallResponse>,
    private val onError: (String?, String) -> Unit,
    private val onSuccess: (String, CallHost, CallOptionResponse?, BaseCallParticipants) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // Only the presence of data picks the branch, and roomAlias, callHost and participants
        // must be non-null or the !! throws.
        when (val data = response.data) {
            null -> onError(response.error?.code, response.error?.message ?: "Failed to create call")
            else -> onSuccess(data.roomAlias!!, data.callHost!!, data.options, data.participants!!)
        }
    }
}

/*
 * Deferred action that reports a failed call-list response to a callback as a plain message
 * string.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.ActiveCallsListResponse
import com.privator.communication_center.networking.models.Response

private class FailedCallAction(
    private val callback: (String) -> Unit,
    private val response: Response<ActiveCallsListResponse>
) : () -> Unit {
    override fun invoke() {
        // Uses the fixed text "Failed to create call" when the response has no error message.
        callback.invoke(response.error?.message ?: "Failed to create call")
    }
}

/*
 * Turns a dial action Response into at most one callback: without data, the optional onError gets
 * the error message or a fixed fallback text, and with data, onSuccess gets the CallHost.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.DialActionResponse
import com.privator.communication_center.networking.models.Response

internal class DialActionResult(
    private val response: Response<DialActionResponse>,
    private val onError: ((String) -> Unit)?,
    private val onSuccess: (CallHost) -> Unit,
) : () -> Unit {

    override fun invoke() {
        when (val data = response.data) {
            // When onError is null a failed response is dropped, while present data must carry a
            // callHost or the !! throws.
            null -> onError?.invoke(response.error?.message ?: "Failed to answer")
            else -> onSuccess.invoke(data.callHost!!)
        }
    }
}

/*
 * Deferred action that hands a stored error's message to a required callback each time it is
 * invoked.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.ResponseError

private class ErrorMessageActionB(
    private val callback: (String) -> Unit,
    private val error: ResponseError
) : () -> Unit {
    override fun invoke() {
        callback.invoke(error.message)
    }
}

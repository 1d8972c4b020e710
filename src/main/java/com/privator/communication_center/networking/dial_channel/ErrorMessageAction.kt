/*
 * Deferred action that passes a stored error's message to an optional callback; if the callback is
 * null, invoking it does nothing.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.ResponseError

private class ErrorMessageAction(
    private val callback: ((String) -> Unit)?,
    private val error: ResponseError
) : () -> Unit {
    override fun invoke() {
        callback?.invoke(error.message)
    }
}

/*
 * Forwards only the message of a stored ResponseError, without its code, to an optional onError,
 * and does nothing when onError is null.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.ResponseError

internal class ErrorMessageNotifier(
    private val onError: ((String) -> Unit)?,
    private val error: ResponseError
) : () -> Unit {

    override fun invoke() {
        onError?.invoke(error.message)
    }
}

/*
 * Routes a ResponseError captured at construction: a ResponseParseError is written, with its
 * reason, to the DialChannel configuration's logger if one is set, and any other error goes to
 * onError with code and message.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseParseError

internal class ParseErrorHandler(
    private val error: ResponseError,
    private val dialChannel: DialChannel,
    private val onError: (String?, String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        when (error) {
            // parse errors are only logged, other errors go to the caller
            is ResponseParseError -> dialChannel.configuration.logger?.error(256, message = "${error.message} with reason= ${error.reason}")
            else -> onError(error.code, error.message)
        }
    }
}

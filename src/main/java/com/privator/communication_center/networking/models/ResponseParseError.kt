package com.privator.communication_center.networking.models

/**
 * Response error on parsing
 * @param code error code
 * @param message error message
 * @param reason reason of the parsing failure
 */
class ResponseParseError(
    code: String = "client_parse_error",
    message: String = "Client could not parse correctly a server response",
    val reason: String
) : ResponseError(code, message)

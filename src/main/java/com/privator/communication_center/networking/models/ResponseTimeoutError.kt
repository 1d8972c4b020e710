package com.privator.communication_center.networking.models

/**
 * Response error related to timeout exception
 * @param code error code
 * @param message error message
 */
class ResponseTimeoutError(
    code: String = "client_request_timeout",
    message: String = "Server did not respond in time"
) : ResponseError(code, message)

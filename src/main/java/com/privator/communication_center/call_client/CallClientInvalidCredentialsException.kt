package com.privator.communication_center.call_client

/**
 * @suppress
 */
class CallClientInvalidCredentialsException(message: String) : CallClientException(message)

package com.privator.communication_center.call_client

/**
 * @suppress
 */
class CallClientUnsupportedVersionException(message: String) : CallClientException(message)

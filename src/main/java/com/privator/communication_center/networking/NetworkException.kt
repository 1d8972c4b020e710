package com.privator.communication_center.networking

/**
 * @suppress
 */
open class NetworkException(message: String) : Throwable(message)

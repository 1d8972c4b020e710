/*
 * Open base class extended by every dial channel exception shown: cancellation, failure,
 * rejection, terms, timeout and unavailable.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.NetworkException

public open class DialChannelException(message: String) : NetworkException(message)

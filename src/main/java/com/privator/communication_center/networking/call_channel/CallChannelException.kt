/*
 * Defines the call channel error, a NetworkException that overrides message with the given text.
 */
package com.privator.communication_center.networking.call_channel

import com.privator.communication_center.networking.NetworkException

public class CallChannelException(override val message: String) : NetworkException(message)

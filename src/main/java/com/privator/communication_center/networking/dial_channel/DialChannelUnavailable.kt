package com.privator.communication_center.networking.dial_channel

/**
 * A dial channel dialing exception used when the channel is unavailable
 * @property message the error message
 */
public class DialChannelUnavailable(message: String) : DialChannelException(message)

package com.privator.communication_center.networking.dial_channel

/**
 * A dial channel dialing exception used when a request is timed out
 * @property message the error message
 */
public class DialChannelTimeout(message: String) : DialChannelException(message)

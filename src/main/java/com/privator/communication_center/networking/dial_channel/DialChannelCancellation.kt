package com.privator.communication_center.networking.dial_channel

/**
 * A dial channel dialing exception used when a request is cancelled
 * @property message the error message
 */
public class DialChannelCancellation(message: String) : DialChannelException(message)

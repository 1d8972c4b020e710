package com.privator.communication_center.networking.dial_channel

/**
 * A dial channel dialing exception used when a server problem occurs
 * @property message the error message
 */
public class DialChannelFailure(message: String) : DialChannelException(message)

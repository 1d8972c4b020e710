package com.privator.communication_center.networking.dial_channel

/**
 * A dial channel dialing exception used when a request is rejected
 * @property message the error message
 */
public class DialChannelRejection(message: String) : DialChannelException(message)

package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.Terms

/**
 * A dial channel dialing exception used when terms & condition are found
 * @property message the error message
 * @property terms the terms
 */
public class DialChannelTermsException(message: String, public val terms: Terms) : DialChannelException(message)

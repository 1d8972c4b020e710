package com.privator.communication_center.call

/**
 * Exception returned when the initiator is already in a call.
 */
object CallCreationInitiatorBusyException : CallCreationException("You are already in another call!")

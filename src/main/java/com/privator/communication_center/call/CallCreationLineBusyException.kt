package com.privator.communication_center.call

/**
 * Exception returned when all callees are busy.
 */
object CallCreationLineBusyException : CallCreationException("All callees are busy!")

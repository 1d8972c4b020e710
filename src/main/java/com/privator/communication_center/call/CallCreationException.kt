/*
 * Base type for call creation failures, always carrying a message.
 */
package com.privator.communication_center.call

open class CallCreationException(override val message: String) : CallException(message)

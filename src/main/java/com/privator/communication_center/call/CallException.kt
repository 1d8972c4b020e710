/*
 * Root call error type; its message is passed to Throwable.
 */
package com.privator.communication_center.call

open class CallException(message: String) : Throwable(message)

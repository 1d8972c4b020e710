/*
 * Base Throwable for call client errors; its constructor can be called only within this module.
 */
package com.privator.communication_center.call_client

open class CallClientException internal constructor(
    message: String
) : Throwable(message)

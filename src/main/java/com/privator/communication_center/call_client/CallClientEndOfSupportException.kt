/*
 * A CallClientException subtype that carries only a message, so callers can catch it separately.
 */
package com.privator.communication_center.call_client

class CallClientEndOfSupportException internal constructor(
    message: String
) : CallClientException(message)

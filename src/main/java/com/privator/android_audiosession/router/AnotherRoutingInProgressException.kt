package com.privator.android_audiosession.router

/**
 * The another routing in progress exception
 *
 * @param message the error message
 */
class AnotherRoutingInProgressException(
    message: String =
        "Unable to route audio output because another routing is in progress."
) : RoutingException(message)

package com.privator.android_audiosession.router

/**
 * Exception reported when routing fails:
 * [RoutingException]   ---> base class
 * [SystemCallRoutingException] ---> when routing is requested during a system call
 * [BluetoothRoutingException] ---> when routing from or to a Bluetooth device fails
 * @param message the error message
 */
open class RoutingException(
    message: String =
        "Unable to route the selected audio output hardware."
) : Throwable(message)

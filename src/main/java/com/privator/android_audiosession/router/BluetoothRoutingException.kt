package com.privator.android_audiosession.router

/**
 * Exception thrown when routing from or to a Bluetooth device.
 *
 * @param message the error message
 */
open class BluetoothRoutingException(message: String) : RoutingException(message)

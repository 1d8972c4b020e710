/*
 * Reports a disconnected channel to onError with a fixed client_error code and message.
 */
package com.privator.communication_center.networking.dial_channel

internal class DisconnectedNotifier(private val onError: (String?, String) -> Unit) : () -> Unit {

    override fun invoke() {
        onError("client_error", "Channel is disconnected")
    }
}

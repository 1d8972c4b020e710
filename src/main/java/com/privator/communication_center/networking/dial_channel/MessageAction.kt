/*
 * Deferred action that delivers a fixed message string to its callback when invoked.
 */
package com.privator.communication_center.networking.dial_channel

private class MessageAction(
    private val callback: (String) -> Unit,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        callback.invoke(message)
    }
}

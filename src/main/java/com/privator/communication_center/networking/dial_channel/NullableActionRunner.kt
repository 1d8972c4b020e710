/*
 * Wraps an optional action, so invoking runs it or does nothing.
 */
package com.privator.communication_center.networking.dial_channel

private class NullableActionRunner(private val action: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        action?.invoke()
    }
}

/*
 * Bundles a callback with a fixed list of active calls into a no-argument action that delivers
 * that list when invoked.
 */
package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.networking.models.ActiveCall

private class ActiveCallsAction(
    private val callback: (List<ActiveCall>) -> Unit,
    private val activeCalls: List<ActiveCall>
) : () -> Unit {
    override fun invoke() {
        callback.invoke(activeCalls)
    }
}

/*
 * Hands a custom event, with its success and error callbacks, to an observer that declares the
 * event's name.
 */
package com.privator.communication_center.call_client

import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver

internal class CustomEventDispatcher(
    private val event: CustomEvent,
    private val success: (Any?) -> Unit,
    private val error: (Any?, Any?) -> Unit
) :
    (List<OnCustomEventObserver>) -> Unit {

    override fun invoke(observers: List<OnCustomEventObserver>) {
        // Only the first matching observer receives the event, and if none matches nothing is
        // called.
        observers.firstOrNull { it.eventNames.contains(event.eventName) }?.let {
            it.onEventReceived(event, success, error)
        }
    }
}

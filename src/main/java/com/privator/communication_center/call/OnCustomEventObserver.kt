package com.privator.communication_center.call

/**
 * OnCustomEventObserver
 *
 * This interface represents the observer for custom events.
 *
 */
interface OnCustomEventObserver {
    /**
     * eventNames
     *
     * The function will be used to filter events.
     */
    val eventNames: List<String>

    /**
     * Both callbacks take untyped arguments, so implementations must cast what they receive.
     */
    fun onEventReceived(event: CustomEvent, bitmapCallback: (Any?) -> Unit, errorCallback: (Any?, Any?) -> Unit)
}

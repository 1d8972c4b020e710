package com.privator.communication_center.call

/**
 * OnCallCreationObserver
 *
 * This interface represents the observer for a Call creation events such as when the Call has been successfully created.
 *
 */
interface OnCallCreationObserver {
    /**
     * onCallCreationSuccess
     *
     * This function will be called when a new Call is successfully created.
     *
     * @param call the Call instance that has been created.
     */
    fun onCallCreationSuccess(call: Call)

    /**
     * onCallCreationError
     *
     * This function will be called when an error occurs while creating the Call.
     *
     * @param callId the id of the call. Except for an exception when creating the call instance the callId will be empty.
     * @param exception the exception which blocks the Call creation. See [CallCreationException] for details.
     */
    fun onCallCreationError(callId: String, exception: CallCreationException)
}

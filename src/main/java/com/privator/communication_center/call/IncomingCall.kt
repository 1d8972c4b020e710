package com.privator.communication_center.call

/**
 * IncomingCall
 *
 * This interface represents an Incoming Call instance.
 *
 */
interface IncomingCall : Call {
    /**
     * The function will be used to answer to the current incoming call.
     * @param callback a lambda function executed after the request ends.
     */
    fun answer(callback: (() -> Unit)? = null)
}

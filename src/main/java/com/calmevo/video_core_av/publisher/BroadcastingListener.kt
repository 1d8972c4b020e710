package com.calmevo.video_core_av.publisher

/**
 * Interface that defines the listener of the broadcasting events of a [Broadcastable] object
 *
 */
interface BroadcastingListener {

    /**
     * Callback fired when the broadcast of a [Broadcastable] object ends with a failure
     *
     * @param streamId the id of the stream
     * @param broadcast true if it was a start broadcast operation, or false if it was a stop broadcast operation
     * @param e the BroadcastException
     */
    fun onError(streamId: String?, broadcast: Boolean, e: BroadcastingException)

    /**
     * Callback fired when the broadcast of a [Broadcastable] object ends with success
     *
     * @param streamId the id of the stream
     * @param broadcast true if it was a start broadcast operation, or false if it was a stop broadcast operation
     */
    fun onSuccess(streamId: String, broadcast: Boolean)
}

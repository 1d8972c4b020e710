package com.calmevo.video_core_av.publisher

/**
 * Functionalities of a broadcastable object
 *
 */
interface Broadcastable {

    /**
     * The id of the broadcast
     *
     */
    val broadcastId: String?

    /**
     * Signals if the object is broadcasting or not
     *
     */
    val isBroadcasting: Boolean

    /**
     * Starts the broadcast of the object
     *
     * @param listener the broadcasting listener
     */
    fun startBroadcast(listener: BroadcastingListener)

    /**
     * Stops the broadcast of the object
     *
     * @param listener the broadcasting listener
     */
    fun stopBroadcast(listener: BroadcastingListener)
}

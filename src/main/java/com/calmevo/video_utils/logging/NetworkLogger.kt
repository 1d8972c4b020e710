package com.calmevo.video_utils.logging

/**
 * Network logger for logging network related events
 */
interface NetworkLogger {

    /**
     * Invoked when a service is connected
     *
     * @param tag tag to attach to the service connected
     * @param message service url
     */
    fun onConnected(tag: String, message: String)

    /**
     * Invoked when a service is disconnected
     *
     * @param tag tag to attach to the service disconnected
     */
    fun onDisconnected(tag: String)

    /**
     * Invoked when a message is sent
     *
     * @param tag tag to attach to the message sent
     * @param message message sent
     */
    fun onMessageSent(tag: String, message: String)

    /**
     * Invoked when a message is received
     *
     * @param tag tag to attach to the message received
     * @param message message received
     */
    fun onMessageReceived(tag: String, message: String)

    /**
     * Invoked when the service receives an error
     *
     * @param tag tag to attach to the error
     * @param message error message
     */
    fun onError(tag: String, message: String)
}

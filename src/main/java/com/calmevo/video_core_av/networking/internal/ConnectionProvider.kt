package com.calmevo.video_core_av.networking.internal

/**
 * Gives the connection that is told of the channel's lifecycle, and drives that lifecycle.
 */
interface ConnectionProvider {

    /**
     * Get the connection
     *
     * @return [Connection]
     * connection
     */
    val connection: Connection

    /**
     * The channel's state
     */
    var state: ConnectionState

    /**
     * The signalling protocol version the channel speaks
     */
    val protocolVersion: Int

    fun connect()

    fun disconnect()

    fun onConnected()

    fun onDisconnected()

    fun onReconnecting()

    fun registerListeners()
}

package com.calmevo.video_core_av.networking.internal;

/**
 * The lifecycle calls declare no return values and no checked exceptions.
 */
public interface Connection {

    /**
     * Connect
     */
    void connect();

    /**
     * Close
     */
    void close();

    /**
     * Reconnect
     */
    void reconnect();
}

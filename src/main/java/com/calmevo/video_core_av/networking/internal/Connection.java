package com.calmevo.video_core_av.networking.internal;

/**
 * The lifecycle calls declare no return values and no checked exceptions. A connection is told of
 * its channel's lifecycle; the channel itself is driven through {@link ConnectionProvider}.
 */
public interface Connection {

    /**
     * Connected
     */
    void onConnected();

    /**
     * Disconnected
     */
    void onDisconnected();

    /**
     * Reconnecting
     */
    void onReconnecting();
}

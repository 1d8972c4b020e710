package com.calmevo.video_core_av.networking.internal;

/**
 * Only getConnection is required. Lifecycle control is on Connection itself.
 */
public interface ConnectionProvider {

    /**
     * Get the connection
     *
     * @return {@link Connection}
     * connection
     */
    Connection getConnection();
}

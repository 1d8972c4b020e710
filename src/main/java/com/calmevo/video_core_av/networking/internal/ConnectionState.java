package com.calmevo.video_core_av.networking.internal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Declaration order fixes ordinal(), so reordering the constants changes ordinals and iteration
 * order.
 */
public enum ConnectionState {
    /**
     * Connection state DISCONNECTED.
     */
    DISCONNECTED,
    /**
     * Connection state CONNECTING.
     */
    CONNECTING,
    /**
     * Connection state CONNECTED.
     */
    CONNECTED,
    /**
     * Connection state RECONNECTING.
     */
    RECONNECTING;

    /**
     * Built once from values(), in declaration order.
     */
    private static final EnumEntries states = EnumEntriesKt.enumEntries(ConnectionState.values());

    private ConnectionState() {
    }
}

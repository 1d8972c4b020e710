/*
 * Four connection states of a channel, with a Kotlin entries list returned by getEntries.
 */
package com.privator.communication_center.networking;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING;

    /**
     * values() returns a fresh array on each call, so the list is built once here and shared.
     */
    private final static EnumEntries<ConnectionStatus> statusEntries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ConnectionStatus> getEntries() {
        return statusEntries;
    }
}

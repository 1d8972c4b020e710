package com.privator.communication_center.networking;

import org.jetbrains.annotations.NotNull;

public enum ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING;

    /**
     * Built once from values(), so every getEntries call returns the same object.
     */
    private final static ud.a_2 statusEntries = ud.b_2.a(values());

    @NotNull
    public static ud.a_2 getEntries() {
        return statusEntries;
    }
}

package com.calmevo.video_core_av.networking.internal.licode;

import com.calmevo.video_core_av.networking.internal.Connection;
import com.calmevo.video_core_av.networking.internal.models.RoomProperties;

import java.util.HashMap;

/**
 * Combines the Connection lifecycle with handshake and stream operations. joinParams is a raw
 * HashMap.
 */
public interface LicodeRoomConnection extends Connection, LicodeHandshakeHandler, LicodeStreamManager {

    /**
     * Connect with token
     *
     * @param token
     */
    void connectWithToken(String token);


    /**
     * Join room
     *
     * @param roomProperties
     * @param joinParams
     */
    void joinRoom(RoomProperties roomProperties, HashMap joinParams);
}

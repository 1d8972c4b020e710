package com.calmevo.video_core_av.networking.internal.licode;

import com.calmevo.video_core_av.Stream;
import com.calmevo.video_core_av.networking.internal.Connection;
import com.calmevo.video_core_av.networking.internal.models.LicodeHandshakeMessage;
import com.calmevo.video_core_av.networking.internal.models.RoomProperties;
import com.calmevo.video_core_av.networking.internal.models.StreamConfig;

import java.util.HashMap;

/**
 * Combines the Connection lifecycle with the room's handshake and stream events, as the Licode
 * channel reports them.
 */
public interface LicodeRoomConnection extends Connection {

    /**
     * Join room
     *
     * @param roomProperties
     * @param joinParams the room's streams by stream id
     */
    void onRoomJoined(RoomProperties roomProperties, HashMap<String, Stream> joinParams);

    /**
     * The channel failed
     *
     * @param reason
     */
    void onError(String reason);

    void addStream(Stream stream);

    void removeStream(String streamId);

    void clearStreams();

    void onStreamConnectionFailed(String streamId);

    void onPublishRequest(String streamId, String peerSocket);

    void onUnpublishRequest(String streamId, String peerSocket);

    /**
     * Handle a handshake message
     *
     * @param licodeHandshakeMessage the {@link LicodeHandshakeMessage}.
     */
    void onHandshake(LicodeHandshakeMessage licodeHandshakeMessage);

    void updateStreamAttributes(String streamId, StreamConfig config, String peerSocket);

    void onRecordingError(String streamId, String error, String message);
}

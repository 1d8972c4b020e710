package com.calmevo.video_core_av.networking.internal.licode;

import com.calmevo.video_core_av.Stream;
import com.calmevo.video_core_av.networking.internal.models.StreamConfig;

/**
 * Every operation except publishStream is keyed by a string stream id. All methods return void, so
 * results and failures are not returned to the caller.
 */
public interface LicodeStreamManager {

    /**
     * Publish stream
     *
     * @param stream
     */
    void publishStream(Stream stream);

    /**
     * Publish stream with config
     *
     * @param streamId
     * @param config
     * @param channel
     */
    void publishStreamWithConfig(String streamId, StreamConfig config, String channel);

    /**
     * Subscribe stream
     *
     * @param streamId
     * @param channel
     */
    void subscribeStream(String streamId, String channel);

    /**
     * Send message
     *
     * @param streamId
     * @param recipient
     * @param message
     */
    void sendMessage(String streamId, String recipient, String message);

    /**
     * Unsubscribe stream
     *
     * @param streamId
     */
    void unsubscribeStream(String streamId);

    /**
     * Disconnect
     */
    void disconnect();

    /**
     * Update stream attributes
     *
     * @param streamId
     * @param attributes
     */
    void updateStreamAttributes(String streamId, String attributes);

    /**
     * Unpublish stream
     *
     * @param streamId
     */
    void unpublishStream(String streamId);
}

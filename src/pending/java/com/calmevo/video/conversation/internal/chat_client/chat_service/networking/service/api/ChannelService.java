package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api;

import callbacks.BitmapCallback;

import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.ChannelAddRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.DeleteChannelRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsDiffRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsPaginatedRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GroupAddRequest;

import flow.EventFlow;

/**
 * Defines the available operations on Channels
 */
public interface ChannelService {

    /**
     * Adds a channel
     *
     * @param channelAddRequest the channel details
     * @param bitmapCallback    callback
     */
    void addChannel(ChannelAddRequest channelAddRequest, BitmapCallback bitmapCallback);

    /**
     * Deletes a channel
     *
     * @param deleteChannelRequest request for the channel that needs to be deleted
     * @param bitmapCallback       callback to handle the result of the operation
     */
    void deleteChannel(DeleteChannelRequest deleteChannelRequest, BitmapCallback bitmapCallback);

    /**
     * Gets the channels diff
     *
     * @param channelsDiff   request for the channels diff
     * @param bitmapCallback callback
     */
    void getChannelsDiff(GetChannelsDiffRequest channelsDiff, BitmapCallback bitmapCallback);

    /**
     * Gets the paginated channels
     *
     * @param channelsPaginated request for paginated channels
     * @param bitmapCallback    callback
     */
    void getChannelsPaginated(GetChannelsPaginatedRequest channelsPaginated, BitmapCallback bitmapCallback);

    /**
     * Observes channel updates.
     */
    public EventFlow getChannelUpdates();

    /**
     * Listens to errors that happened on channel.
     */
    public EventFlow getChannelErrors();

    /**
     * Returns void like the other operations here. The outcome of the GroupAddRequest reaches the
     * caller through the BitmapCallback.
     */
    void addGroup(GroupAddRequest groupAddRequest, BitmapCallback bitmapCallback);
}

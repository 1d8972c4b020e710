package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api;

import kotlin.jvm.functions.Function1;

import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.ChannelAddRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.DeleteChannelRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsDiffRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsPaginatedRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GroupAddRequest;

import kotlinx.coroutines.flow.SharedFlow;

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
    void addChannel(ChannelAddRequest channelAddRequest, Function1 bitmapCallback);

    /**
     * Deletes a channel
     *
     * @param deleteChannelRequest request for the channel that needs to be deleted
     * @param bitmapCallback       callback to handle the result of the operation
     */
    void deleteChannel(DeleteChannelRequest deleteChannelRequest, Function1 bitmapCallback);

    /**
     * Gets the channels diff
     *
     * @param channelsDiff   request for the channels diff
     * @param bitmapCallback callback
     */
    void getChannelsDiff(GetChannelsDiffRequest channelsDiff, Function1 bitmapCallback);

    /**
     * Gets the paginated channels
     *
     * @param channelsPaginated request for paginated channels
     * @param bitmapCallback    callback
     */
    void getChannelsPaginated(GetChannelsPaginatedRequest channelsPaginated, Function1 bitmapCallback);

    /**
     * Observes channel updates.
     */
    public SharedFlow getChannelUpdates();

    /**
     * Listens to errors that happened on channel.
     */
    public SharedFlow getChannelErrors();

    /**
     * Returns void like the other operations here. The outcome of the GroupAddRequest reaches the
     * caller through the Function1.
     */
    void addGroup(GroupAddRequest groupAddRequest, Function1 bitmapCallback);
}

package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.ChannelAddRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.DeleteChannelRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsDiffRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsPaginatedRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GroupAddRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetChannelsDiffResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetChannelsPaginatedResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresenceEvent

import kotlinx.coroutines.flow.SharedFlow

/**
 * Defines the available operations on Channels
 */
internal interface ChannelService {

    /**
     * Adds a channel
     *
     * @param channelAddRequest the channel details
     * @param bitmapCallback    callback
     */
    fun addChannel(channelAddRequest: ChannelAddRequest, bitmapCallback: (Result<RemoteChannel>) -> Unit)

    /**
     * Deletes a channel
     *
     * @param deleteChannelRequest request for the channel that needs to be deleted
     * @param bitmapCallback       callback to handle the result of the operation
     */
    fun deleteChannel(deleteChannelRequest: DeleteChannelRequest, bitmapCallback: (Result<String>) -> Unit)

    /**
     * Gets the channels diff
     *
     * @param channelsDiff   request for the channels diff
     * @param bitmapCallback callback
     */
    fun getChannelsDiff(channelsDiff: GetChannelsDiffRequest, bitmapCallback: (Result<GetChannelsDiffResponse>) -> Unit)

    /**
     * Gets the paginated channels
     *
     * @param channelsPaginated request for paginated channels
     * @param bitmapCallback    callback
     */
    fun getChannelsPaginated(channelsPaginated: GetChannelsPaginatedRequest, bitmapCallback: (Result<GetChannelsPaginatedResponse>) -> Unit)

    /**
     * Observes channel updates.
     */
    val channelUpdates: SharedFlow<UserPresenceEvent>

    /**
     * Listens to errors that happened on channel.
     */
    val channelErrors: SharedFlow<String>

    /**
     * Returns void like the other operations here. The outcome of the GroupAddRequest reaches the
     * caller through the Function1.
     */
    fun addGroup(groupAddRequest: GroupAddRequest, bitmapCallback: (Result<RemoteChannel>) -> Unit)
}

package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelRepository
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.toEntity
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.database.entities.getOtherUserIds
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.internal.ChannelParticipantsImpl
import com.calmevo.video_utils.logging.PriorityLogger

internal class ChannelFetchCallback(
    private val logger: PriorityLogger?,
    private val message: RemoteMessage,
    private val channelId: String,
    private val channelRepository: ChannelRepository,
    private val chatDatabase: ChatDatabase
) : (Result<RemoteChannel>) -> Unit {
    override fun invoke(results: Result<RemoteChannel>) {
        if (results.isFailure) {
            logger?.error(
                "syncWithRemote",
                "Unable to fetch channel ${message.channelId} with error: ${results.exceptionOrNull() ?: "unknown error"}"
            )
            return
        }
        if (results.getOrNull()?.participants?.size != 2) return
        val channel = results.getOrNull() ?: return
        val entity = channel.toEntity(channelId) ?: return
        val otherParticipantsUserIds = entity.getOtherUserIds(channelId)
        val currentUserId = entity.localId!!
        channelRepository.syncChannelWithRemoteMessage(
            chatDatabase,
            ChannelParticipantsImpl(channelId, otherParticipantsUserIds, currentUserId),
            message,
            entity,
            channelRepository.scope
        )
    }

}

/*
 * Maps a remote user's consumption index, meaning the message a user has reached, to its database
 * row for a given channel.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteUserConsumptionIndex
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUserConsumptionIndex
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils

/**
 * Requires the channel's lastSyncTime and serverId to be non-null, or the !! throws
 * NullPointerException; the timestamp is the consumed message's creation time, converted by
 * ChatTimeUtils.
 */
internal fun RemoteUserConsumptionIndex.toConsumptionEntity(databaseChannel: ChatDbChannel, isLocal: Boolean): DatabaseUserConsumptionIndex =
    DatabaseUserConsumptionIndex(
        channelDatabaseId = databaseChannel.lastSyncTime!!,
        channelServerId = databaseChannel.serverId!!,
        userId = this@toConsumptionEntity.userId,
        timestamp = ChatTimeUtils.toTimestamp(message.createdAt),
        messageId = message.id,
        isLocal = isLocal,
    )

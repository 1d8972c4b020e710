/*
 * Converts channel records between three shapes: a remote channel becomes a database entity, and a
 * database entity becomes a ChannelImpl. The two directions share the room key, which is the
 * sorted participant ids joined by '#'. That key is built when mapping from a remote channel and
 * split apart when mapping from the database.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.internal

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.UUID

internal fun ChatDbChannel.toChannel(
    loggedUserId: String,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
): ChannelImpl {
    // Uses the display name when it is non-empty, otherwise localId, and throws if both the
    // display name and localId are missing.
    val channelName = displayName.takeIf { !it.isNullOrEmpty() } ?: localId!!
    // For example, key "a#b" with logged user "a" gives users ["b"].
    val users = roomStructureKey.split("#").filterNot { it == loggedUserId }
    return ChannelImpl(channelName, loggedUserId, users, scope)
}

internal fun RemoteChannel.toEntity(loggedUserId: String): ChatDbChannel {
    // the room key is made of the sorted participant ids joined by '#'
    val sortedParticipants = (participants
        .filterNot { it == loggedUserId } + loggedUserId).sorted()
    val realRoomKey = sortedParticipants.joinToString("#")
    val localChannel = ChatDbChannel(realRoomKey, sortedParticipants.size > 2, "")
    localChannel.displayName = roomAlias
    // Without an alias, every call produces a fresh random localId, so mapping the same remote
    // channel twice gives different ids.
    localChannel.localId = localChannel.displayName.takeIf { !it.isNullOrEmpty() } ?: UUID.randomUUID().toString()
    localChannel.serverId = channelId
    localChannel.channelName = friendlyName
    localChannel.lastMessageTime = ChatTimeUtils.parseTimestamp(createdAt)
    // Optional server timestamps stay null instead of being parsed.
    localChannel.lastReadTime = updatedAt?.let { ChatTimeUtils.parseTimestamp(it) }
    localChannel.lastPinnedTime = deletedAt?.let { ChatTimeUtils.parseTimestamp(it) }
    return localChannel
}

/*
 * Closes a locally created channel that the server refused. The stored row is deleted first. Then
 * the matching live channel is looked up in the latest list replayed by the client's channel
 * updates flow, and its state is set to an invalid-participants error.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Chat
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient2
import com.calmevo.video.conversation.internal.chat_client.database.dao.ChatDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

internal class InvalidParticipantsContinuation(
    private val chatDao: ChatDao,
    private val channel: ChatDbChannel,
    private val client: ChatClient2
) {
    suspend fun invokeCoroutine(scope: CoroutineScope) {
        chatDao.deleteChat(channel)
        // If the replay cache is empty, the lookup runs on an empty list and no state is changed.
        val _channels = (client.channelUpdatesFlow as SharedFlow<List<ChannelImpl>>).replayCache.lastOrNull() ?: emptyList()
        val ch = _channels.firstOrNull {
            // The live channel's id is matched against the stored row's localId.
            it.id == channel.localId
        }
        ch?.updateState(state = Chat.State.Closed.Error.InvalidParticipants)
    }
}

/**
 * What is done when the server refuses to create a channel: the channel is closed as having
 * invalid participants.
 */
internal suspend fun CoroutineScope.tryHandleCreationFailure(chatDao: ChatDao, channel: ChatDbChannel, client: ChatClient2) =
    InvalidParticipantsContinuation(chatDao, channel, client).invokeCoroutine(this)

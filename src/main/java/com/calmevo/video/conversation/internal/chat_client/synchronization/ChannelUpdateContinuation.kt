package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.database.dao.ChatDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import kotlinx.coroutines.CoroutineScope

internal class ChannelUpdateContinuation(
    private val chatDao: ChatDao,
    private val channel: ChatDbChannel
) {
    suspend fun invokeCoroutine(scope: CoroutineScope) {
        // Stores the given channel through insertChat (an insert or replace) when run from a
        // coroutine.
        chatDao.insertChat(channel)
    }
}

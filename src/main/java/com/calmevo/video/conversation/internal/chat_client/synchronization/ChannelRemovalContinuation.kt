package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.database.dao.ChatDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import kotlinx.coroutines.CoroutineScope

internal class ChannelRemovalContinuation(private val chatDao: ChatDao, private val channel: ChatDbChannel) {
    suspend fun invokeCoroutine(scope: CoroutineScope) {
        // Persists the given channel through updateChat; it must be called from a coroutine
        // because updateChat is suspending.
        chatDao.updateChat(channel)
    }
}

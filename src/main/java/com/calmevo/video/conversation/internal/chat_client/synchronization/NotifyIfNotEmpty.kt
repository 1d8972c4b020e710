package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Messages
import com.calmevo.video.conversation.internal.chat_client.database.dao.UserConsumptionIndexDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel

internal class NotifyIfNotEmpty(
    private val consumptionDao: UserConsumptionIndexDao,
    private val channelEntity: ChatDbChannel,
    private val notify: () -> Unit
) : suspend (Messages) -> Unit {
    override suspend fun invoke(messages: Messages) {
        val unreadAfterUpdate = consumptionDao.getAllByChannel(channelEntity.lastSyncTime!!)
        if (unreadAfterUpdate.isEmpty()) return
        notify.invoke()
    }
}

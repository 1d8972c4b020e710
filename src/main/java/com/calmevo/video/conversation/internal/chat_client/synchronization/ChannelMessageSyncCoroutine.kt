package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.database.dao.UserConsumptionIndexDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class ChannelMessageSyncCoroutine(
    private val consumptionDao: UserConsumptionIndexDao,
    private val channelEntity: ChatDbChannel,
    private val scope: CoroutineScope,
    private val channel: ChannelImpl,
    private val notify: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(callerScope: CoroutineScope) {
        NonEmptyListFlow(consumptionDao.observeAllByChannel(channelEntity.lastSyncTime!!))
            .onEach(ListCollectedCallback(notify))
            .launchIn(scope)
        channel.messages
            .onEach(NotifyIfNotEmpty(consumptionDao, channelEntity, notify))
            .launchIn(scope)
    }
}

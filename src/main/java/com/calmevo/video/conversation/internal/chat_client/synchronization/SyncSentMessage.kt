package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.BaseMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.database.dao.MessageDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelState
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume

internal class SyncSentMessage(
    private val message: Result<RemoteMessage>,
    private val entity: DatabaseChannelState,
    private val messageDao: MessageDao,
    private val channel: ChannelImpl,
    private val continuation: CancellableContinuation<Unit>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val remoteMessage = message.getOrNull()!!
        entity.serverKey = remoteMessage.messageId
        entity.lastInsertion = ChatTimeUtils.toMillis(remoteMessage.createdAt)
        remoteMessage.updatedAt?.let {
            entity.lastRead = ChatTimeUtils.run {
                toEpochMillis(parse(it))
            }
        }
        messageDao.insertMessage(entity)
        channel.messages.replayCache.lastOrNull()?.list?.lastOrNull { it.id == entity.channelId }
            ?.let {
                if (it is BaseMessage) it.emitState(Message.State.Sent)
            }
        // Wakes up the caller waiting for the sync to finish
        continuation.resume(Unit)
    }


}

/*
 * Callback for the result of creating a channel on the remote side, which reconciles the local row
 * with that result without blocking the caller. A failure is logged and handed to
 * tryHandleCreationFailure, and a success rewrites the stored channel from the remote data. Both
 * outcomes run their database work in coroutines launched on the given scope, so invoke returns
 * before that work finishes.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.toEntity
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient2
import com.calmevo.video.conversation.internal.chat_client.database.dao.ChatDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoteChannelCreateCallback(
    val logger: PriorityLogger?,
    val scope: CoroutineScope,
    val entity: ChatDbChannel,
    val userId: String,
    val dao: ChatDao,
    val client: ChatClient2
) : (Result<RemoteChannel>) -> Unit {

    override fun invoke(result: Result<RemoteChannel>) {
        // The logger may be null, in which case only the logging is skipped and the recovery still
        // launches.
        if (result.isFailure) {
            logger?.error("synchWithRemote", "Unable to create channel on remote side with error: ${result.exceptionOrNull()}")
            scope.launch { tryHandleCreationFailure(dao, entity, client) }
        } else {
            logger?.verbose("synchWithRemote", "Channel added on remote side successfully ${entity.localId} ${result.getOrNull()?.channelId}")
            // The remote data replaces the row, but localId and lastSyncTime come from the local
            // entity, so updateChat targets the existing row and keeps its sync time.
            val updatedEntity = result.getOrNull()!!.toEntity(userId).apply {
                localId = entity.localId
                lastSyncTime = entity.lastSyncTime
            }
            scope.launch {
                dao.updateChat(updatedEntity)
            }
        }
    }
}

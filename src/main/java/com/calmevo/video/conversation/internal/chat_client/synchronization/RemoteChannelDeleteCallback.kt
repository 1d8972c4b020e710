/*
 * Acts as a function of Result<String>, so it can be passed directly as the callback for a remote
 * channel deletion. A failure is only logged. On success, the channel's serverId is cleared and
 * the row is saved in the given scope through ChannelRemovalContinuation.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.database.dao.ChatDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoteChannelDeleteCallback(
    private val logger: PriorityLogger?,
    private val channel: ChatDbChannel,
    private val scope: CoroutineScope,
    private val chatDao: ChatDao
) : (Result<String>) -> Unit {
    fun onRemoteDeleteResult(result: Result<String>) {
        if (result.isFailure) {
            logger?.error(
                "synchWithRemote",
                "Unable to delete channel on remote side with error: ${result.exceptionOrNull()}"
            )
        } else {
            logger?.verbose(
                "synchWithRemote",
                "Channel deleted on remote side successfully ${channel.localId} ${result.getOrNull()}"
            )
            // The id is cleared before the launch so that the saved row no longer carries a server
            // id.
            channel.serverId = null
            // launch returns at once, so the row may not be updated yet when invoke returns.
            scope.launch { ChannelRemovalContinuation(chatDao, channel).invokeCoroutine(this) }
        }
    }

    override fun invoke(result: Result<String>) {
        onRemoteDeleteResult(result)
    }
}

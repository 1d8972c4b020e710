/*
 * Fetches the messages that come after a channel's last synced entry and resumes a continuation
 * with only the ones not stored locally. The emit method looks up the local state for
 * channel.lastSyncTime, builds a diff request from its lastInsertion, and handles the network
 * callback in a coroutine launched on scope. Every failure or empty response resumes the
 * continuation with an empty list rather than an exception, so callers never see an error. The
 * caller must pass a continuation that has not yet been resumed.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetMessagesDiffRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.ChatNetworkService
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelState
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DiffRequestSender(
    private val database: ChatDatabase,
    private val channel: ChatDbChannel,
    private val networkService: ChatNetworkService,
    private val remoteChannel: RemoteChannel,
    private val continuation: CancellableContinuation<List<RemoteMessage>>,
    private val scope: CoroutineScope,
    private val logger: PriorityLogger?
) {

    suspend fun emit() {
        // lastSyncTime must be set, or the !! throws; it is used here as the key passed to
        // getMessageById.
        val lastKey = channel.lastSyncTime!!
        // With no local entry for that key, the continuation gets an empty list and no network
        // request is sent.
        val channelWithLastMessage: DatabaseChannelState = database.getChannelUserDao().getMessageById(lastKey) ?: run {
            continuation.resumeWith(Result.success(listOf()))
            return
        }
        // lastInsertion must be non-null; its formatted value becomes the request's starting
        // point.
        val from = ChatTimeUtils.format(channelWithLastMessage.lastInsertion!!)
        val req = GetMessagesDiffRequest(remoteChannel.channelId, from, null, 50)
        networkService.getMessagesDiff(req) { result ->
            scope.launch {
                // The isActive check avoids resuming a continuation that was cancelled while the
                // request was in flight.
                if (!result.isSuccess) {
                    logger?.error("syncWithRemote", "Unable to fetch messages after ${channelWithLastMessage.serverKey}")
                    if (continuation.isActive) {
                        continuation.resumeWith(Result.success(listOf()))
                    }
                    return@launch
                }

                logger?.verbose("syncWithRemote", "Fetched messages after ${channelWithLastMessage.serverKey}")

                // Stops before any database lookups once the continuation is no longer active.
                if (!continuation.isActive) {
                    return@launch
                }

                val body = result.getOrNull()
                // A successful result with no body counts as "no new messages".
                if (body == null) {
                    continuation.resumeWith(Result.success(listOf()))
                    return@launch
                }
                val remoteMessages: List<RemoteMessage>? =
                    body.messages
                if (remoteMessages == null) {
                    continuation.resumeWith(Result.success(listOf()))
                    return@launch
                }

                // keep only the messages not yet stored locally
                val diff = mutableListOf<RemoteMessage>()
                for (msg in remoteMessages) {
                    val id = msg.messageId

                    // A non-null row for the message id means it is already stored, so it is
                    // skipped; remote [a, b, c] with a stored gives [b, c].
                    if (database.getChannelUserDao().getMessagesByChat(id) != null) continue

                    diff.add(msg)
                }

                // The diff can be empty when every fetched message is already known.
                continuation.resumeWith(Result.success(diff))
            }
        }
    }
}

/*
 * Applies a channel diff from the chat service to the local database and to in-memory channels.
 * When invoked with a Result, it launches on the given scope and handles deleted, created and
 * updated channels in that order. It then creates pending channels, updates last-read messages,
 * and finally queues a completion emission through the database's transaction executor. A failed
 * Result is only logged.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.toConsumptionEntity
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelRepository
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetChannelsDiffResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.ChatNetworkService
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

internal class SyncCallback(private val scope: CoroutineScope,
    private val logger: PriorityLogger?,
    private val origin: String?,
    private val client: ChatClient,
    private val database: ChatDatabase,
    private val channelId: String,
    private val chatService: ChatNetworkService,
    private val channelsRepo: ChannelRepository) : (Result<GetChannelsDiffResponse>) -> Unit {
    override fun invoke(result: Result<GetChannelsDiffResponse>) {
        scope.launch {
            result.onSuccess {
                logger?.verbose("syncWithRemote", "Synchronization diff received from $origin...")
                // The success value is read again here, and the block returns early if it is null.
                val channelsDiff = result.getOrNull() ?: return@onSuccess
                // Only deleted channels with exactly two participants are removed; any other
                // deleted channel in the diff is ignored.
                removeDeletedChannels(client,
                    channelsDiff.channelsDeleted.filter { channel -> channel.participants.size == 2 },
                    database,
                    scope,
                    logger)

                // Creation uses the same two-participant filter, so new group channels in the diff
                // are not added here.
                addCreatedChannels(channelsDiff.channelsCreated.filter { channel -> channel.participants.size == 2 },
                    channelsRepo,
                    channelId,
                    database,
                    logger)

                // Updated channels are kept if one-to-one or if they are known group channels
                val clientChannels = client.channelUpdatesFlow.replayCache.lastOrNull()
                // A group is a client channel with at least two participants besides the current
                // one. If the flow has not replayed a list yet, this list is empty and only
                // two-participant updates pass the filter below.
                val groupChannelIds = clientChannels?.filter { channel -> channel.participants.value.others.size >= 2 }?.map { channel -> channel.id }
                    ?: listOf()
                // A remote channel's roomAlias is matched against local channel ids to decide
                // whether it is a known group.
                val channelsUpdated = channelsDiff.channelsUpdated.filter { channel -> channel.participants.size == 2 || groupChannelIds.contains(channel.roomAlias) }
                logger?.verbose("syncWithRemote",
                    "Synchronization has discovered ${channelsUpdated.size} channels updated...")
                channelsUpdated.forEach { updatedChannel ->
                    syncChannelToDatabase(updatedChannel, channelId, database, logger)
                    val chatChannel = syncChannelWithCallback(channelId = channelId,
                        chatDao = database.getUserDao(),
                        channel = updatedChannel,
                        channelsRepo = channelsRepo)

                    // This lookup relies on syncChannelToDatabase having stored the row, and the
                    // !! throws NullPointerException if it is absent.
                    val dbChannel = database.getUserDao().getChatByServerId(updatedChannel.channelId)!!
                    // Read receipts are turned into entities tied to the database row, then stored
                    // and passed on to message sync and read marking.
                    val lastMessageReads = updatedChannel.lastReadUserMessage.map {
                        it.toConsumptionEntity(dbChannel, false)
                    }
                    lastMessageReads.forEach { entity ->
                        database.getAnchorDao().insertReaction(entity)
                    }

                    val missingMessages = syncChannelMessages(remoteChannel = updatedChannel,
                        database = database,
                        lastMessageReads = lastMessageReads,
                        chatService = chatService,
                        scope = scope,
                        logger = logger)
                    // Fetched messages are placed before existing ones, and the whole list is then
                    // re-sorted by creation date. The final order therefore does not depend on the
                    // concatenation.
                    chatChannel!!.updateMessages { existingMessages -> (missingMessages + existingMessages)
                        .sortedWith(CreationDateComparator()) }
                    // The freshest replayed message list is used. When nothing has been emitted,
                    // read marking is skipped.
                    val messages = chatChannel.messages.replayCache.lastOrNull()
                    messages?.let {
                        ChatSynchronization.markMessagesAsRead(it, lastMessageReads)
                    }
                }
                createPendingChannels(channelId, database, chatService, logger)
                updateLastReadMessages(channelId,
                    channelsRepo.channels as SharedFlow<List<ChannelImpl>>,
                    database,
                    chatService,
                    logger)

                // The executor task only launches a coroutine on the scope, so the emission itself
                // runs on that scope and not on the executor thread.
                database.transactionExecutor.execute {
                    launchSync(scope, database, channelId, logger)
                }
            }.onFailure {
                // A missing exception message is logged as "unknown".
                logger?.error("syncWithRemote",
                    "Unable to sync channels with error ${it.message ?: "unknown"}")
            }
        }
    }

    private fun launchSync(scope: CoroutineScope, database: ChatDatabase, channelId: String, logger: PriorityLogger?) {
        scope.launch {
            SyncCompletionEmitter(database, channelId, logger).emit()
        }
    }
}

/*
 * Brings the local chat store back in step with the server after a connection, then keeps read
 * state in step. observeSynchronization starts a catch-up on each Connected state unless one is
 * already running, guarded by a process-wide state flow, and hands the server's diff to
 * SyncCallback. The top-level helpers store created channels and their participants, fetch an
 * updated channel's missing messages, create on the server the channels stored only here, and
 * report read positions. syncChannelUpdates runs two long-lived collectors in the given scope: one
 * applies read indexes the server pushes, the other reports messages read here.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.Messages
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.joinParticipantUserIds
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.toConsumptionEntity
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal.fromRemoteMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal.toMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.BaseMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.IncomingMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.internal.ChannelParticipantsImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelRepository
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelsFetchRequest
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.toChannel
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.toEntity
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.ChannelAddRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsDiffRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GroupAddRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.UpdateLastReadMessageRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.ChatNetworkService
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient2
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.database.dao.ChatDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelAndUser
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUser
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUserConsumptionIndex
import com.calmevo.video.conversation.internal.chat_client.database.entities.getOtherUserIds
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The state of the catch-up synchronization, shared by the process: NotActive until a diff is
 * asked for, InProgress while it runs, Completed once the diff is stored.
 */
private val synchronization = MutableStateFlow<Connector.Synchronization>(Connector.Synchronization.NotActive)

/**
 * Returns the shared flow itself rather than a read-only view, so callers can set the state as
 * well as read it.
 */
internal fun synchronizationState(): MutableStateFlow<Connector.Synchronization> = synchronization

/**
 * Catches up once the service is connected: asks the server for the channels changed since the
 * stored anchor (`user:channels:diff`) and hands them to SyncCallback, which stores them and then
 * reports Completed.
 */
internal fun observeSynchronization(
    channelsRepo: ChannelRepository,
    client: ChatClient,
    chatService: ChatNetworkService,
    database: ChatDatabase,
    scope: CoroutineScope,
    logger: PriorityLogger?
): Job = chatService.state.filter { it is Connector.State.Connected }.onEach {
    // With no connected user there is nothing to sync against, so the event is dropped without
    // touching the state.
    val userId = client.connectedUser.value?.userId ?: return@onEach
    // Prevents overlapping catch-ups: a Connected that arrives while one runs is ignored.
    // NotActive or Completed both let a new catch-up start.
    if (synchronization.value is Connector.Synchronization.Active.InProgress) return@onEach
    // Set before the request is sent, so the guard above holds from here on. The state stays
    // InProgress until something else changes it.
    synchronization.value = Connector.Synchronization.Active.InProgress
    // A stored anchor counts only if it belongs to the connected user. Another user's row, or no
    // row at all, gives null.
    val anchor = database.getConsumptionDao().getSynchData()?.takeIf { it.userId == userId }?.anchor
    // With no usable anchor, the request is built without one.
    val request = anchor?.let { GetChannelsDiffRequest(it) } ?: GetChannelsDiffRequest()
    // The result arrives through the callback rather than in this coroutine, so onEach returns as
    // soon as the request is sent.
    chatService.getChannelsDiff(request, SyncCallback(scope, logger, "diff", client, database, userId, chatService, channelsRepo))
}.launchIn(scope)

/**
 * Keeps read state in step with the server: read indexes pushed by `channel:message:updated_last_read`
 * are stored and applied to the channel's messages, and a message marked read here is reported with
 * `channel:message:update_last_read`.
 */
internal fun syncChannelUpdates(
    channelsRepo: ChannelRepository,
    database: ChatDatabase,
    chatService: ChatNetworkService,
    scope: CoroutineScope,
    logger: PriorityLogger?
): Job {
    // First collector. For each pushed update of a stored channel, it saves the read indexes, then
    // marks messages read in memory. Updates for channels not stored here are dropped.
    chatService.connectionState.onEach { remoteChannel ->
        val dbChannel = database.getUserDao().getChatByServerId(remoteChannel.channelId) ?: return@onEach
        val reads = remoteChannel.lastReadUserMessage.map { it.toConsumptionEntity(dbChannel, false) }
        reads.forEach { database.getAnchorDao().insertReaction(it) }
        // Only the latest list in the replay cache is searched, matching on the id that toChannel
        // derives. If the channel is not listed yet, its messages stay as they are, though the
        // indexes are already stored.
        val channel = channelsRepo.channels.replayCache.firstOrNull()?.firstOrNull { it.id == dbChannel.toChannel("").id }
        channel?.messages?.replayCache?.firstOrNull()?.let { ChatSynchronization.markMessagesAsRead(it, reads) }
    }.launchIn(scope)
    // Holds the ids of channels that already have a collector. add returns false for an id already
    // seen, so each channel gets exactly one collector however often the list is emitted.
    val watched = mutableSetOf<String>()
    return channelsRepo.channels.onEach { channels ->
        channels.filter { watched.add(it.id) }.forEach { channel ->
            scope.launch {
                // collectLatest cancels the inner collection whenever the channel emits a new
                // message list, so only the current messages' states are watched.
                channel.messages.collectLatest { messages ->
                    merge(*messages.other.map { it.state }.toTypedArray()).filter { it == Message.State.Read }.collect {
                        // A Read seen before the own participant is known is skipped. Otherwise
                        // every such Read starts a full updateLastReadMessages pass over all
                        // channels.
                        val userId = channel.participants.value.me?.userId ?: return@collect
                        updateLastReadMessages(userId, channelsRepo.channels, database, chatService, logger)
                    }
                }
            }
        }
    }.launchIn(scope)
}

internal object ChatSynchronization {

    /**
     * Marks Read every message that a participant other than its author has read up to, by the
     * read indexes given.
     */
    suspend fun markMessagesAsRead(messages: Messages, lastMessageReads: List<DatabaseUserConsumptionIndex>) {
        // Example: B reads up to 100 and C up to 300, and B created the message at 200. B's own
        // index is excluded, leaving a max of 300. Since 200 ≤ 300, the message becomes Read. A
        // message with no reader besides its author is skipped.
        messages.list.forEach { message ->
            val readUntil = lastMessageReads.filter { it.userId != message.creator.userId }.maxOfOrNull { it.timestamp } ?: return@forEach
            // Messages already Read are not emitted again. Every message that reaches the emit
            // must be a BaseMessage, or the cast throws.
            if (message.creationDate.time <= readUntil && message.state.value != Message.State.Read)
                (message as BaseMessage).emitState(Message.State.Read)
        }
    }
}

/** Drops from the list the one-to-one channels the server reports deleted, and marks them deleted. */
internal suspend fun removeDeletedChannels(
    client: ChatClient,
    channels: List<RemoteChannel>,
    database: ChatDatabase,
    scope: CoroutineScope,
    logger: PriorityLogger?
) {
    // Every listed channel that is stored here is marked deleted. Channels not stored here are
    // skipped.
    channels.forEach { remoteChannel ->
        val dbChannel = database.getUserDao().getChatByServerId(remoteChannel.channelId) ?: return@forEach
        logger?.verbose("syncWithRemote", "Channel ${remoteChannel.channelId} was deleted")
        (client as? ChatClient2)?.findChannel(dbChannel.toChannel("").id)
        dbChannel.markAsDeleted(database, scope)
    }
}

/** Stores the channels created on the server meanwhile, and adds them to the list. */
internal suspend fun addCreatedChannels(
    channels: List<RemoteChannel>,
    channelsRepo: ChannelRepository,
    userId: String,
    database: ChatDatabase,
    logger: PriorityLogger?
) {
    logger?.verbose("syncWithRemote", "Synchronization has discovered ${channels.size} channels created...")
    // The continuation starts with an empty result list, a fetch request sized to the number of
    // channels with a no-op callback, and the repository's own scope. invoke is called on it right
    // away.
    ChannelSyncContinuation(
        channels, ReplayCacheSnapshot(channelsRepo), channelsRepo, mutableListOf(),
        ChannelsFetchRequest(channels.size) {}, database, userId, channelsRepo.scope
    ).invoke()
}

/** Stores an updated channel that is not stored yet, with its participants. */
internal suspend fun syncChannelToDatabase(
    channel: RemoteChannel,
    userId: String,
    database: ChatDatabase,
    logger: PriorityLogger?
) {
    // A channel already stored is left unchanged, so calling this twice for one channel stores it
    // once.
    if (database.getUserDao().getChatByServerId(channel.channelId) != null) return
    logger?.verbose("syncWithRemote", "Storing channel ${channel.channelId}")
    val entity = channel.toEntity(userId)
    // The row id that insertChat returns becomes the channel id of every join row written below.
    val databaseId = database.getUserDao().insertChat(entity)
    // Writes one user row and one join row for each participant other than the current user. The
    // current user gets neither here.
    entity.getOtherUserIds(userId).forEach { user ->
        database.getChannelDao().insertUser(DatabaseUser(user))
        database.getChannelDao().insertJoin(DatabaseChannelAndUser(user, databaseId, null))
    }
}

/** The listed channel of a stored remote channel; one not listed yet is added to the list. */
internal suspend fun syncChannelWithCallback(
    channelId: String,
    chatDao: ChatDao,
    channel: RemoteChannel,
    channelsRepo: ChannelRepository
): ChannelImpl? {
    // Returns null when the channel is not stored, so store it first with syncChannelToDatabase.
    val dbChannel = chatDao.getChatByServerId(channel.channelId) ?: return null
    val current = channelsRepo.channels.replayCache.firstOrNull().orEmpty()
    // The id comes from the stored row and channelId. A listed channel with the same id is reused,
    // so repeated calls add it to the list only once.
    val id = dbChannel.toChannel(channelId).id
    return current.firstOrNull { it.id == id }
        ?: dbChannel.toChannel(channelId, channelsRepo.scope).also { channelsRepo.emitChannels(current + it) }
}

/**
 * Stores the messages of an updated channel that are missing here (`channel:messages:diff` from its
 * newest stored message) and returns them, read as the read indexes say.
 */
internal suspend fun syncChannelMessages(
    remoteChannel: RemoteChannel,
    database: ChatDatabase,
    lastMessageReads: List<DatabaseUserConsumptionIndex>,
    chatService: ChatNetworkService,
    scope: CoroutineScope,
    logger: PriorityLogger?
): List<Message> {
    // Both lookups must succeed. With no stored channel or no sync row, the result is empty and
    // nothing is requested.
    val dbChannel = database.getUserDao().getChatByServerId(remoteChannel.channelId) ?: return emptyList()
    val userId = database.getConsumptionDao().getSynchData()?.userId ?: return emptyList()
    // Suspends until DiffRequestSender, launched in the given scope, resumes the continuation with
    // the missing messages.
    val missing = suspendCancellableCoroutine<List<RemoteMessage>> { continuation ->
        scope.launch { DiffRequestSender(database, dbChannel, chatService, remoteChannel, continuation, scope, logger).emit() }
    }
    // Built once and shared by all messages: the stored user, the channel's other users and the
    // channel's id.
    val participants = ChannelParticipantsImpl(userId, dbChannel.getOtherUserIds(userId), dbChannel.toChannel(userId).id)
    // Each message is stored before it is converted, in the order the server sent them. An insert
    // that throws stops the loop, and the messages after it are neither stored nor returned.
    return missing.map { remoteMessage ->
        remoteMessage.fromRemoteMessage(dbChannel).also { database.getChannelUserDao().insertMessage(it) }
            .toMessage(userId, participants, lastMessageReads)
    }
}

/** Asks the server to create the stored channels it does not know yet, and stores their server ids. */
internal suspend fun createPendingChannels(
    userId: String,
    database: ChatDatabase,
    chatService: ChatNetworkService,
    logger: PriorityLogger?
) {
    // Keeps the stored channels whose lastPinnedTime is null. Each one is created in turn, waiting
    // for the server's answer before moving to the next.
    database.getUserDao().getAllChats().filter { it.lastPinnedTime == null }.forEach { channel ->
        val others = channel.getOtherUserIds(userId)
        // Exactly one other user makes a one-to-one request. Any other count, zero included, makes
        // a group request carrying the stored name, or an empty name when there is none.
        val created = suspendCancellableCoroutine<Result<RemoteChannel>> { continuation ->
            if (others.size == 1) chatService.addChannel(ChannelAddRequest(others.first())) { continuation.resume(it) }
            else chatService.addGroup(GroupAddRequest(channel.channelName ?: "", others, channel.roomStructureKey)) { continuation.resume(it) }
        }
        // On success, the server's version replaces the stored row but keeps the local id and
        // lastSyncTime, so local lookups still find it. On failure only a log line is written, and
        // the row keeps a null lastPinnedTime, so the next pass tries it again.
        created.onSuccess { remoteChannel ->
            database.getUserDao().updateChat(remoteChannel.toEntity(userId).apply {
                localId = channel.localId
                lastSyncTime = channel.lastSyncTime
            })
        }.onFailure { logger?.error("syncWithRemote", "Unable to create channel on remote side with error: $it") }
    }
}

/**
 * Reports to the server, for each channel, the newest message of the others that is read here,
 * when it is newer than what the server knows.
 */
internal suspend fun updateLastReadMessages(
    userId: String,
    channels: SharedFlow<List<ChannelImpl>>,
    database: ChatDatabase,
    chatService: ChatNetworkService,
    logger: PriorityLogger?
) {
    // Works from the latest channel list in the replay cache. A channel whose current messages
    // hold no incoming message in the Read state is skipped.
    channels.replayCache.firstOrNull().orEmpty().forEach { channel ->
        val read = channel.messages.replayCache.firstOrNull()?.list
            ?.firstOrNull { it is IncomingMessage && it.state.value == Message.State.Read } ?: return@forEach
        // The channel is found by local id first, then by the key joined from the participants'
        // user ids. If neither matches, it is skipped.
        val dbChannel = database.getUserDao().getChatByLocalId(channel.id)
            ?: database.getUserDao().getChatsByRoomStructureKey(channel.joinParticipantUserIds()).firstOrNull() ?: return@forEach
        // A channel the server has not created yet has no server id and is skipped.
        val serverId = dbChannel.serverId ?: return@forEach
        // lastSyncTime is passed as the channel's database id and must not be null, or !! throws.
        // known is the connected user's stored read time for this channel.
        val known = database.getAnchorDao().getAllByChannel(dbChannel.lastSyncTime!!).firstOrNull { it.userId == userId }?.timestamp
        // Example: with known at 500, a read message created at 400 is skipped and one created at
        // 600 is reported. With no stored index, the message is always reported.
        if (known != null && known >= read.creationDate.time) return@forEach
        // The server is told its own key for the message. A message stored without a server key is
        // skipped.
        val message = database.getChannelUserDao().getMessageByLocalId(read.id)?.serverKey ?: return@forEach
        // Only a failure is handled, by logging it. No stored index is updated here.
        chatService.updateLastReadMessage(UpdateLastReadMessageRequest(serverId, message)) { result ->
            result.onFailure { logger?.error("syncWithRemote", "Unable to update the last read message with error: $it") }
        }
    }
}

/** Records that the channel changed now, as its update time. */
internal fun updateChannelTimestamp(channel: ChatDbChannel, database: ChatDatabase, scope: CoroutineScope) {
    // Runs in the scope, so the caller's object is changed in place and saved after this function
    // has returned.
    scope.launch {
        channel.lastReadTime = System.currentTimeMillis()
        database.getUserDao().updateChat(channel)
    }
}

/*
 * Keeps a channel's in-memory message list, the local chat database and the remote chat service in
 * step, as extension functions on the channel, repository, message DAO and message flow types. An
 * outgoing message goes from a Sending message in memory into the database (syncDatabaseMessages).
 * From there syncUserMessages and sendMessageToRemote send it to the server one at a time, and it
 * is marked Sent once the server returns its key. An incoming remote message either matches a
 * message sent from this device by its attributes, or is stored and put first in its channel,
 * which is built from fetched details when it is not stored yet. Older pages come from the
 * database first and from the server only when the database has none. The database, unread-count
 * and upload syncs keep their Job on the object, so starting one again cancels its previous run.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.ChatParticipants
import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.Messages
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.joinParticipantUserIds
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.syncMessagesWithRemoteJob
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal.toDatabaseMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal.toMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.BaseMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.MessagesFetchRequest
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.internal.ChannelParticipantsImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.ParticipantsWithMe
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelRepository
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.toChannel
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.toEntity
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal.fromRemoteMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelDetailsRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetMessagesRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendMessageRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.MessageService
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.ChatNetworkService
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.database.dao.ChatDao
import com.calmevo.video.conversation.internal.chat_client.database.dao.MessageDao
import com.calmevo.video.conversation.internal.chat_client.database.dao.UserConsumptionIndexDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelState
import com.calmevo.video.conversation.internal.chat_client.database.entities.getOtherUserIds
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import com.calmevo.video_utils.FieldProperty
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.Semaphore
import kotlin.coroutines.resume

/**
 * Holds the job started by syncDatabaseMessages for this flow, so that a later call can cancel it
 * before starting a new one.
 */
internal var SharedFlow<Messages>.syncDatabaseMessagesJob by FieldProperty<SharedFlow<Messages>, Job?> { null }

/**
 * Holds the job started by syncUnreadMessagesCount for this channel; each call cancels the
 * previous job first.
 */
internal var ChannelImpl.syncUnreadMessagesCountJob by FieldProperty<ChannelImpl, Job?> { null }

/**
 * A message counts as empty only when its attributes are exactly "{}"; only non-empty messages are
 * matched against stored messages by attributes.
 */
private fun RemoteMessage.isNotEmptyBody() = this.attributes != "{}"

/**
 * Copies messages that the logged user is still sending from this flow into the database, oldest
 * first. The stored row's channel key is databaseChannel.lastSyncTime, which must be set or the
 * first copied message throws.
 */
internal fun SharedFlow<Messages>.syncDatabaseMessages(
    loggedUserId: String,
    messagesDao: MessageDao,
    databaseChannel: ChatDbChannel,
    backgroundScope: CoroutineScope
) {
    syncDatabaseMessagesJob?.cancel()
    // A single permit, so that one message is fully checked and inserted before the next one reads
    // the latest stored timestamp.
    val semaphore = Semaphore(1)
    // Ids already handled in this run; later emissions that still show the same Sending message do
    // not insert it again.
    val mySentMessagesIds: MutableList<String> = mutableListOf()
    syncDatabaseMessagesJob = distinctUntilChanged().onEach {
        // Keeps only messages not yet handled, in the Sending state and created by the logged
        // user; messages from others or in any other state are ignored.
        val mySentMessages = it.list
            .filter { message -> message.id !in mySentMessagesIds }
            .filter { message -> message.state.value == Message.State.Sending && message.creator.userId == loggedUserId }

        // The list is newest first; the messages are stored oldest first, in the order they are sent.
        mySentMessages.reversed().forEach { message ->
            semaphore.acquireUninterruptibly()
            mySentMessagesIds.add(message.id)
            // The newest stored insertion time for this channel, or 0 when the channel has no
            // messages yet.
            val bubbleTimestamp = messagesDao.getLatestMessage(databaseChannel.lastSyncTime!!)?.lastInsertion ?: 0L
            // Example: a stored latest of 1000 and a creation time of 1000 give 1001, while a
            // creation time of 999 stays 999.
            val messageTimestamp = ChatTimeUtils.toTimestamp(message.creationDate)
            // keeps the new message from sharing the timestamp of the last stored one
            val uniqueTimestamp = if (messageTimestamp == bubbleTimestamp) messageTimestamp + 1 else messageTimestamp
            val newMessage = (message as BaseMessage).toDatabaseMessage(databaseChannel, uniqueTimestamp)
            // The insert is skipped when this message is already stored (by an earlier run of this
            // sync); two messages written in the same millisecond are both stored.
            if (messagesDao.getMessageByLocalId(newMessage.channelId!!) == null) {
                messagesDao.insertMessage(newMessage)
            }
            semaphore.release()
        }
    }.launchIn(backgroundScope)
}

/**
 * Restarts the unread-count job for this channel. It does nothing further when no stored chat
 * matches the channel's joined participant key.
 */
internal fun ChannelImpl.syncUnreadMessagesCount(channelsDao: ChatDao, klrUserConsumptionIndexDao: UserConsumptionIndexDao, scope: CoroutineScope) {
    syncUnreadMessagesCountJob?.cancel()
    syncUnreadMessagesCountJob = scope.launch {
        // Passed to the sync coroutine below, so each refresh it triggers runs a new
        // MarkMessagesReadAction for this channel on the same scope.
        val updateUnreadMessagesCount: () -> Unit = {
            MarkMessagesReadAction(this@syncUnreadMessagesCount, scope).invoke()
        }
        // Only the first stored chat with this participant key is used.
        val channel = channelsDao.getChatsByRoomStructureKey(this@syncUnreadMessagesCount.joinParticipantUserIds()).firstOrNull() ?: return@launch
        launch {
            // Every change of the consumption index, and of the messages once an index is stored,
            // triggers a refresh.
            ChannelMessageSyncCoroutine(klrUserConsumptionIndexDao, channel, this, this@syncUnreadMessagesCount, updateUnreadMessagesCount).invoke(this)
        }
    }
}

/**
 * Applies one message received from the server, in its own coroutine on the given scope.
 */
internal fun ChannelRepository.syncChannelWithRemoteMessage(
    chatDatabase: ChatDatabase,
    chatParticipants: ChatParticipants,
    remoteMessage: RemoteMessage,
    databaseChannel: ChatDbChannel,
    scope: CoroutineScope
) {
    scope.launch {
        // A channel not yet stored is inserted first, and the returned local id is kept in
        // lastSyncTime, which the later DAO calls use as the channel key.
        if (databaseChannel.lastSyncTime == null) {
            val localId = chatDatabase.getUserDao().insertChat(databaseChannel)
            databaseChannel.lastSyncTime = localId
        }

        // a message sent from this device comes back with the same attributes
        val sentMessage = if (remoteMessage.isNotEmptyBody()) {
            chatDatabase.getChannelUserDao().getMessageByAttributes(remoteMessage.attributes)
        } else {
            null
        }

        // An empty list when the repository has not emitted any channels yet.
        val currentChannels = (this@syncChannelWithRemoteMessage.channels.replayCache.firstOrNull() as? List<*>) ?: emptyList<Any?>()
        // The in-memory channel is found by comparing its joined participant ids with the stored
        // room structure key.
        var channel = currentChannels.firstOrNull {
            it is ChannelImpl && it.joinParticipantUserIds() == databaseChannel.roomStructureKey
        } as? ChannelImpl

        // The server echoed a message already stored locally: only its server key and in-memory
        // state change, and no second copy is inserted.
        if (sentMessage != null) {
            sentMessage.serverKey = remoteMessage.messageId
            chatDatabase.getChannelUserDao().updateMessage(sentMessage)
            val message = channel?.messages?.replayCache?.firstOrNull()?.list?.firstOrNull { it.id == sentMessage.channelId }
            if (message != null) {
                (message as BaseMessage).emitState(Message.State.Sent)
            }
            return@launch
        }

        // A message whose server id is already stored is skipped, so a repeated delivery adds
        // nothing.
        if (chatDatabase.getChannelUserDao().getMessagesByChat(remoteMessage.messageId) != null) return@launch

        val remoteMessageToEntity = remoteMessage.fromRemoteMessage(databaseChannel)
        chatDatabase.getChannelUserDao().insertMessage(remoteMessageToEntity)

        // The channel is built from the stored row and published by adding it to the end of the
        // current list.
        if (channel == null) {
            channel = databaseChannel.toChannel(chatParticipants.me!!.userId, scope)
            emitChannels(currentChannels.filterIsInstance<ChannelImpl>() + channel)
        }

        val loggedUserId = chatParticipants.me!!.userId
        val newMessages = listOf(remoteMessageToEntity.toMessage(loggedUserId, chatParticipants))
        // The list is newest first, so the new message goes in front.
        channel.updateMessages { currentMessages -> newMessages + currentMessages }
    }
}

/**
 * Handles every item emitted by the network service's errors flow as a remote message. The
 * returned job runs in backgroundScope, while each sync launches in the repository's own scope.
 */
internal fun ChannelRepository.fetchChannelDetailsFor(
    loggedUserId: String,
    chatDatabase: ChatDatabase,
    chatServiceAPI: ChatNetworkService,
    backgroundScope: CoroutineScope,
    logger: PriorityLogger?
): Job {
    return chatServiceAPI.errors.onEach { remoteMessage ->
        val databaseChannel = chatDatabase.getUserDao().getChatByServerId(remoteMessage.channelId)
        // When the channel is unknown locally, its details are fetched from the server first, and
        // a failed fetch is only logged. A known channel is synced right away.
        if (databaseChannel == null) {
            chatServiceAPI.getChannelDetails(GetChannelDetailsRequest(remoteMessage.channelId)) { result ->
                result.onSuccess { channelDetails ->
                    val fetchedChannel = channelDetails.toEntity(loggedUserId)
                    val participantIds = fetchedChannel.getOtherUserIds(loggedUserId)
                    syncChannelWithRemoteMessage(
                        chatDatabase,
                        ChannelParticipantsImpl(loggedUserId, participantIds, fetchedChannel.localId!!),
                        remoteMessage,
                        fetchedChannel,
                        this@fetchChannelDetailsFor.scope
                    )
                }.onFailure { error ->
                    logger?.error("fetchChannelDetailsFor", "Unable to fetch details of channel ${remoteMessage.channelId} with error: $error")
                }
            }
        } else {
            val participantIds = databaseChannel.getOtherUserIds(loggedUserId)
            val ownerId = databaseChannel.localId!!
            syncChannelWithRemoteMessage(
                chatDatabase,
                ChannelParticipantsImpl(loggedUserId, participantIds, ownerId),
                remoteMessage,
                databaseChannel,
                this@fetchChannelDetailsFor.scope
            )
        }
    }.launchIn(backgroundScope)
}

/**
 * Watches this channel's stored messages for the logged user and sends each new one to the server.
 * The job is also kept on the channel, so a new call replaces the previous one.
 */
internal fun MessageDao.syncUserMessages(
    chatChannelImpl: ChannelImpl,
    databaseChannel: ChatDbChannel,
    messageAPI: MessageService,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    logger: PriorityLogger? = null
): Job {
    chatChannelImpl.syncMessagesWithRemoteJob?.cancel()
    // Rows already handed to the server in this run, compared by their channelId field.
    val messagesList: MutableList<DatabaseChannelState> = mutableListOf()
    val semaphore = Semaphore(1)
    val channelLocalId = databaseChannel.lastSyncTime!!
    val loggedUserId = (chatChannelImpl.participants.value as ParticipantsWithMe).me!!.userId
    val job = observeMessages(channelLocalId, loggedUserId).distinctUntilChanged().onEach { messages ->
        semaphore.acquireUninterruptibly()
        messages.forEach { message ->
            // each message is sent only once, and only when the channel exists remotely
            if (databaseChannel.serverId != null && !messagesList.map { it.channelId }.contains(message.channelId)) {
                messagesList.add(message)
                // Suspends until the send completes or fails, so messages go out one after another
                // in the order they are listed.
                sendMessageToRemote(this@syncUserMessages, messageAPI, databaseChannel, message, chatChannelImpl, logger, scope)
            }
        }
        semaphore.release()
    }.launchIn(scope)
    chatChannelImpl.syncMessagesWithRemoteJob = job
    return job
}

/**
 * Serves each paging request that arrives on the typing flow. It loads the page before the oldest
 * shown message from the database and asks the server only when that page is empty, then appends
 * the result and completes the request.
 */
internal fun ChannelImpl.fetchMessagesWith(
    loggedUserId: String,
    database: ChatDatabase,
    messageAPI: MessageService,
    scope: CoroutineScope,
    logger: PriorityLogger?
): Job {
    return typing.map { it as? MessagesFetchRequest }.onEach { request ->
        val channelKey = this@fetchMessagesWith.joinParticipantUserIds()
        // A channel with exactly two participants, the logged user and one other, counts as
        // one-to-one.
        val isOneToOne = (participants.value as ParticipantsWithMe).list.size == 2
        // one-to-one channels are looked up by key, the others by id
        var databaseChannel = if (!isOneToOne) {
            database.getUserDao().getChatByLocalId(id)
        } else {
            database.getUserDao().getChatsByRoomStructureKey(channelKey).firstOrNull()
        }
        if (databaseChannel == null) {
            logger?.error("fetchMessagesWith", "the channel is not present on the database")
            return@onEach
        }

        runCatching {
            // The last item is the oldest shown message, since the list is newest first.
            val lastMessage = messages.replayCache.firstOrNull()?.list?.lastOrNull() as? BaseMessage
            val creationDate = lastMessage?.creationDate
            // Example: if the oldest shown message is from 1000, the page holds stored messages
            // before 1000; with nothing shown, the current time is used, so the newest page loads.
            val beforeTimestamp = if (creationDate != null) ChatTimeUtils.toTimestamp(creationDate) else System.currentTimeMillis()
            // Consumption indexes for this channel are read once and passed to every converted
            // message.
            val consumptionIndexes = database.getAnchorDao().getConsumptionIndexes(databaseChannel!!.lastSyncTime!!)
            var loadedMessages = database.getChannelUserDao()
                .getMessagesPage(databaseChannel!!.lastSyncTime!!, beforeTimestamp, request!!.count)
                .map { it.toMessage(loggedUserId, participants.value, consumptionIndexes) }
                .toMutableList()

            if (loadedMessages.isNotEmpty()) {
                scope.launch {
                    // A stored message already shown (one pushed meanwhile, put first) is listed once.
                    updateMessages { (it + loadedMessages).distinctBy { it.id } }
                    request.completion.invoke(Result.success(loadedMessages))
                }
            } else {
                // nothing stored locally: ask the server for the messages older than the oldest stored one
                val lastRemoteId = database.getChannelUserDao().getOldestMessage(databaseChannel!!.lastSyncTime!!)?.serverKey
                if (databaseChannel!!.serverId != null) {
                    messageAPI.getMessages(GetMessagesRequest(databaseChannel!!.serverId!!, lastRemoteId)) { result ->
                        result.onSuccess { remoteMessages ->
                            scope.launch {
                                // Each fetched message is stored before it is added to the page,
                                // so the next request finds it in the database.
                                remoteMessages.messages.forEach { remoteMessage ->
                                    val databaseMessage = remoteMessage.fromRemoteMessage(databaseChannel!!)
                                    database.getChannelUserDao().insertMessage(databaseMessage)
                                    loadedMessages.add(databaseMessage.toMessage(loggedUserId, participants.value))
                                }
                                // Fetched messages are older than those shown, so they go at the
                                // end.
                                updateMessages { it + loadedMessages }
                                request.completion.invoke(Result.success(loadedMessages))
                            }
                        }.onFailure { error ->
                            request.completion.invoke(Result.failure(error))
                        }
                    }
                }
            }
        }.onFailure { error ->
            request?.completion?.invoke(Result.failure(error))
        }
    }.launchIn(scope)
}

/**
 * Sends one stored message and suspends the caller until the server answers.
 */
internal suspend fun sendMessageToRemote(
    messagesDao: MessageDao,
    messageAPI: MessageService,
    databaseChannel: ChatDbChannel,
    databaseState: DatabaseChannelState,
    channelImpl: ChannelImpl,
    logger: PriorityLogger? = null,
    backgroundScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) {
    suspendCancellableCoroutine<Unit> { continuation ->
        if (databaseChannel.serverId == null) {
            // A channel without a server id cannot be sent to, so the call returns at once and the
            // row is left unchanged.
            continuation.resume(Unit)
        } else {
            messageAPI.sendMessage(SendMessageRequest(
                databaseChannel.serverId!!,
                databaseState.description,
                databaseState.jsonData
            )) { response ->
                if (response.isFailure) {
                    // Example: a failure with no exception is logged as "unknown error".
                    val error = (response.exceptionOrNull() ?: "unknown error").toString()
                    val errorMessage = "Unable to send message ${databaseState.description} with error: $error"
                    logger?.error("syncMessagesWithRemote", errorMessage)
                    // A failed send is only logged; the caller continues with the next message.
                    continuation.resume(Unit)
                } else {
                    // On success the server key is saved on the row and the in-memory message with
                    // the same id is marked Sent.
                    backgroundScope.launch {
                        (response.getOrNull() as? RemoteMessage)?.let { sentMessage -> databaseState.serverKey = sentMessage.messageId }
                        messagesDao.updateMessage(databaseState)
                        val message = channelImpl.messages.replayCache.firstOrNull()?.list?.firstOrNull { it.id == databaseState.channelId }
                        (message as? BaseMessage)?.emitState(Message.State.Sent)
                        // The caller resumes only after the row is updated, so the next send
                        // starts after this one is recorded.
                        continuation.resume(Unit)
                    }
                }
            }
        }
    }
}

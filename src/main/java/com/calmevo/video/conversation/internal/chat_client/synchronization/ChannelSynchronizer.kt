/*
 * Keeps chat channels consistent between the in-memory repository, the local database and the
 * remote chat API. startChannelUpdates serves each fetch request from a database page and falls
 * back to the API when none is stored. Database pages pass through reconcileChannels, which
 * restores each participant's offline state and merges the result into the published list.
 * syncChannelsOnDatabase writes repository channels into the database and starts their message
 * sync, while startChannelsSync sends added and deleted database channels to the API. A deletion
 * is recorded by setting lastPinnedTime, which startDeleteSync then reads.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelChat
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.NamedChannel
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.joinParticipantUserIds
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.BaseChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelRepository
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelsFetchRequest
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.toChannel
import com.calmevo.video.conversation.internal.chat_client.api.user.ChatUser
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.ChannelAddRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.DeleteChannelRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsPaginatedRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GroupAddRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetChannelsPaginatedResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.ChatNetworkService
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.ChannelService
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient2
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.database.dao.ChatDao
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelAndUser
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUser
import com.calmevo.video.conversation.internal.chat_client.database.entities.getOtherUserIds
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import com.calmevo.video.utils.extensions.serialChildScope
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * File-level job shared by every call to observeChannelUpdates, so at most one channel-update
 * listener is active at a time.
 */
private var syncJob: Job? = null

/**
 * Maps the given database channels to chat channels, restores the participants' last login
 * and publishes them merged with the channels already known by the repository.
 *
 * @param dbChannels the channels stored on the database
 * @param scope the coroutine scope where the channels are created
 * @return the list of mapped channels.
 */
private suspend fun ChannelRepository.reconcileChannels(
    dbChannels: List<ChatDbChannel>,
    database: ChatDatabase,
    scope: CoroutineScope
): List<ChannelImpl> {
    // Without a logged user nothing is mapped or emitted, and an empty list is returned.
    val loggedUserId = this.loggedUserId ?: return emptyList()
    // Kept as a lambda so the repository's list is read at merge time, after the loop. It refers
    // to the repository property because the local list below is declared after it.
    val oldChannels = { channels.replayCache.firstOrNull() ?: emptyList() }
    val channels = arrayListOf<ChannelImpl>()
    for (field in dbChannels) {
        val channel = field.toChannel(loggedUserId, scope)
        // lastSyncTime holds the row id returned by insertChat in syncChannelsOnDatabase, so it is
        // the key for the channel-user joins; a row without it throws here.
        val channelUsers = database.getChannelDao().getByChannelId(field.lastSyncTime!!)
        for (participant in channel.participants.value.others) {
            // A participant with no join row gets one inserted with a null last login, so it shows
            // as never logged in and the next load finds the row.
            val channelUser = channelUsers.firstOrNull { it.userId == participant.userId }
                ?: DatabaseChannelAndUser(participant.userId, field.lastSyncTime!!, null).also {
                    database.getChannelDao().insertJoin(it)
                }
            // The stored login is epoch milliseconds turned into a date; a null value maps to
            // LastLogin.Never below.
            val lastLogin = channelUser.lastLogin?.let {
                ChatTimeUtils.toDate(ChatTimeUtils.fromEpochMillis(it.toLong()))
            }
            participant.emitState(
                ChatParticipant.State.Joined.Offline(
                    if (lastLogin != null) ChatParticipant.State.Joined.Offline.LastLogin.At(lastLogin)
                    else ChatParticipant.State.Joined.Offline.LastLogin.Never
                )
            )
        }
        channels.add(channel)
    }

    // Published channels keep their order, and only loaded channels whose id is not yet published
    // are appended. For example, published [A, B] and loaded [B, C] emit [A, B, C], while [B, C]
    // is returned.
    val oldChats = oldChannels() as List<ChannelImpl>
    val newChannels = channels.filter { channel ->
        channel.id !in oldChats.map { it.id }
    }.let { oldChats + it }

    emitChannels(newChannels)

    // Returns every mapped channel of this page, including ones already published, so the
    // request's completion receives the whole page.
    return channels
}

/**
 * Fetches a page of channels from the API.
 *
 * @param channelsApi the API service for fetching channels
 * @param lastChannelServerId the server id of the last known channel, used as page anchor
 */
private fun ChannelRepository.fetchChannelsPage(
    channelsApi: ChannelService,
    channelsFetchRequest: ChannelsFetchRequest,
    database: ChatDatabase,
    lastChannelServerId: String?,
    scope: CoroutineScope
) {
    // Without a logged user the request is dropped and its completion is never called.
    val loggedUserId = this.loggedUserId ?: return

    val oldChannels =
        { channels.replayCache.firstOrNull() ?: emptyList() }

    // The page is anchored on the last known server id; a null anchor asks for the first page.
    val request = GetChannelsPaginatedRequest(channelsFetchRequest.count, lastChannelServerId)

    // Callback based; on success the work moves into a coroutine on scope because fetchChannels
    // suspends.
    channelsApi.getChannelsPaginated(request) { result ->
        if (result.isSuccess) {
            // A response of any other type yields null, which is passed on to fetchChannels
            // unchanged.
            val channels =
                (result.getOrNull() as? GetChannelsPaginatedResponse)?.channels

            // A fresh accumulator for each page, handed to the continuation that builds the
            // result.
            val allNewChannels = arrayListOf<ChannelImpl>()

            scope.launch {
                fetchChannels(
                    newChannels = channels,
                    oldChannels = oldChannels,
                    loggedUserUID = loggedUserId,
                    repository = this@fetchChannelsPage,
                    channelsFetchRequest = channelsFetchRequest,
                    database = database,
                    scope = scope,
                    allNewChannels = allNewChannels
                )
            }
        } else {
            // Failures complete the request with the API's error, or with an IllegalStateException
            // when the result carries none.
            channelsFetchRequest.completion(Result.failure<List<ChannelImpl>>(result.exceptionOrNull() ?: IllegalStateException()))
        }
    }
}

/**
 * Starts sending the newly added and the deleted channels to the API.
 *
 * @return the jobs of the two synchronizations.
 */
internal fun ChatDao.startChannelsSync(
    chatClientImpl: ChatClient2,
    channelsAPI: ChannelService,
    backgroundScope: CoroutineScope,
    logger: PriorityLogger?
): List<Job> = listOf(
    observeAllChats().startAddSync(chatClientImpl, this, channelsAPI, backgroundScope, logger),
    observeDeletedChats().startDeleteSync(this, channelsAPI, backgroundScope, logger)
)

/**
 * Sends newly added channels to the API.
 */
internal fun Flow<List<ChatDbChannel>>.startAddSync(
    chatClientImpl: ChatClient2,
    channelsDao: ChatDao,
    channelsAPI: ChannelService,
    backgroundScope: CoroutineScope,
    logger: PriorityLogger?
): Job {
    // Each emission is handled in full: every channel in the list triggers a request, so a channel
    // present in several emissions is sent again each time.
    return onEach { dbChannels ->
        val userId = chatClientImpl.connectedUser.replayCache
            .firstOrNull()?.userId
            ?: return@onEach

        dbChannels.forEach { channel ->

            val otherIds = channel.getOtherUserIds(userId)

            // One callback per channel handles the API result of either the one-to-one or the
            // group request.
            val onChannelAdded = RemoteChannelCreateCallback(logger, backgroundScope, channel, userId, channelsDao, chatClientImpl)

            // a single other participant is a one to one channel, otherwise a group
            if (otherIds.size == 1) {

                val request = ChannelAddRequest(otherIds.first())

                channelsAPI.addChannel(request, onChannelAdded)

            } else {
                // Group requests require a channel name; a null channelName throws here.
                val request = GroupAddRequest(
                    channel.channelName!!,
                    otherIds,
                    channel.roomStructureKey
                )

                channelsAPI.addGroup(request, onChannelAdded)
            }
        }
    }
        .launchIn(backgroundScope)
}

/**
 * Devia mandare gli aggiornamenti per le chat cancellate all'api
 */
internal fun Flow<List<ChatDbChannel>>.startDeleteSync(
    channelsDao: ChatDao,
    channelsAPI: ChannelService,
    backgroundScope: CoroutineScope,
    logger: PriorityLogger?
): Job {

    // Lives as long as the collection, so server ids already handled are remembered across
    // emissions.
    val deletedChannels = arrayListOf<ChatDbChannel>()

    // A channel passes when it has both a deletion time and a server id, and no earlier
    // emission held a channel with that server id.
    return onEach { channels ->
        val newDeletedChannels = channels.filter { channel ->
            channel.lastPinnedTime != null && channel.serverId != null && deletedChannels.none { it.serverId == channel.serverId }
        }

        // Recorded before any request is sent, so later emissions skip these ids whatever the API
        // returns.
        deletedChannels.addAll(newDeletedChannels)

        newDeletedChannels.forEach { channelEntity ->
            val serverId = channelEntity.serverId
            // Also skips a server id holding the literal text "null".
            if (serverId != null && serverId != "null") {
                val request = DeleteChannelRequest(serverId)

                // The result is ignored, so a failed deletion is not sent again by this flow.
                channelsAPI.deleteChannel(request) { _ ->

                }
            }
        }
    }
        .launchIn(backgroundScope)
}

/**
 * Stores the repository's channels on the database, together with their participants,
 * and keeps their messages synchronized.
 */
internal fun ChannelRepository.syncChannelsOnDatabase(
    loggedUserId: String,
    database: ChatDatabase,
    backgroundScope: CoroutineScope
) {
    // Runs again on every emission; the message sync and the deletion watcher start once per
    // channel.
    val startedChannels = hashSetOf<ChannelImpl>()
    // Empty lists are ignored; each non-empty list is walked in full on every emission.
    channels
        .filter { it.isNotEmpty() }
        .onEach { chats ->
            for (channel in chats) {
                channel as ChannelImpl
                // Channels whose sending flag is set are skipped on this emission: no row is
                // stored or looked up and no watcher is started.
                if (channel.sending.value) continue

                // Two-participant channels are first looked up by their joined participant ids, so
                // a stored one-to-one row under another local id is reused. When that misses, or
                // for other channels, the lookup falls back to the local id.
                val participantsKey = if (channel.participants.value.list.size == 2) channel.joinParticipantUserIds()
                else null

                var dbChannel: ChatDbChannel? = participantsKey?.let {
                    database.getUserDao().getChatsByRoomStructureKey(it).firstOrNull()
                } ?: database.getUserDao().getChatByLocalId(channel.id)

                if (dbChannel == null) {
                    // The group flag is true only with more than one other participant; a channel
                    // that is not a NamedChannel gets an empty name.
                    val newChannel = ChatDbChannel(
                        channel.joinParticipantUserIds(),
                        channel.participants.value.others.size > 1,
                        (channel as? NamedChannel)?.friendlyName ?: ""
                    )
                    // The local id links the row back to the repository channel for the local-id
                    // lookups here and in observeChannelUpdates.
                    newChannel.localId = channel.id
                    newChannel.displayName = (channel as? NamedChannel)?.roomAlias
                    // A new row starts with last message and last read at the same instant;
                    // lastReadTime is also the paging bound in startChannelUpdates.
                    val now = System.currentTimeMillis()
                    newChannel.lastMessageTime = now
                    newChannel.lastReadTime = now
                    dbChannel = newChannel
                    val channelId = database.getUserDao().insertChat(newChannel)
                    // The inserted row id is kept in lastSyncTime, which reconcileChannels and
                    // markAsDeleted use as the channel key.
                    dbChannel?.lastSyncTime = channelId

                    // Each other participant is inserted as a user and joined to the new row with
                    // no last login.
                    val otherUserIds = channel.participants.value.others.map { it.userId }
                    for (userId in otherUserIds) {
                        database.getChannelDao().insertUser(DatabaseUser(userId))
                        database.getChannelDao().insertJoin(DatabaseChannelAndUser(userId, channelId, null))
                    }
                }

                // add returns false for a channel already started, so later emissions only store
                // missing rows and never start a second message sync or watcher.
                if (!startedChannels.add(channel)) continue

                // Each channel's messages sync in their own serial child scope of the background
                // scope.
                channel.messages.syncDatabaseMessages(
                    loggedUserId,
                    database.getChannelUserDao(),
                    dbChannel!!,
                    backgroundScope.serialChildScope("syncMessagesOnDatabase")
                )

                // Waits until sending first becomes true, then marks the stored row deleted on
                // that and every later value; markAsDeleted ignores rows already marked.
                channel.sending
                    .dropWhile { !it }
                    .onEach { dbChannel?.markAsDeleted(database, backgroundScope) }
                    .launchIn(backgroundScope)
            }
        }
        .launchIn(backgroundScope)
}

/**
 * Listens for the channel updates sent by the chat service and refreshes the matching channel.
 * Any previous listening is cancelled.
 */
internal fun ChannelRepository.observeChannelUpdates(
    loggedUserId: String,
    chatService: ChatNetworkService,
    database: ChatDatabase,
    backgroundScope: CoroutineScope
) {
    // Cancelled before relaunching, so repeated calls do not stack listeners.
    syncJob?.cancel()

    // Each emitted value is a server id; nothing happens until the repository has published a
    // list.
    syncJob = chatService.channelErrors
        .onEach { serverId ->
            val chats = channels.replayCache.firstOrNull() ?: return@onEach
            // The server id is matched by reading each channel's database row by local id, one
            // query per channel until one matches.
            val chat = chats.firstOrNull {
                database.getUserDao().getChatByLocalId(it.id)?.serverId == serverId
            } ?: return@onEach

            // Two-participant channels are refreshed through the other user, all others through
            // the channel id; ids with no matching channel are ignored.
            if (chat.participants.value.list.size == 2) {
                val other = chat.participants.value.list.first { it.userId != loggedUserId }
                findChannel(ChatUser(other.userId))
            } else {
                findChannelById(chat.id)
            }
        }
        .launchIn(backgroundScope)
}

/**
 * Marks a channel as deleted in the database and removes its messages.
 */
internal fun ChatDbChannel.markAsDeleted(
    database: ChatDatabase,
    scope: CoroutineScope
) {
    scope.launch {
        // Rows already marked, or never inserted (no lastSyncTime), are left alone, so repeated
        // calls do nothing more.
        if (lastPinnedTime != null || lastSyncTime == null) return@launch
        // Setting lastPinnedTime is what marks the deletion; startDeleteSync picks up rows that
        // have it and a server id.
        lastPinnedTime = System.currentTimeMillis()
        database.getUserDao().updateChat(this@markAsDeleted)

        // Messages are keyed by the row id in text form.
        database.getChannelUserDao().deleteMessagesByChat(lastSyncTime!!.toString())
    }
}

/**
 * Serves every channels fetch request, from the database when a page is stored there,
 * otherwise from the API.
 */
internal fun ChannelRepository.startChannelUpdates(
    database: ChatDatabase,
    channelsAPI: ChannelService,
    scope: CoroutineScope
): Job {
    // Requests are handled one at a time, in emission order, inside onEach.
    return observeFetchRequests()
        .onEach { request ->
            val oldChannels = { channels.replayCache.firstOrNull() ?: emptyList() }
            // The last published channel anchors paging: its participant key finds its row, whose
            // lastReadTime bounds the next page. With no channel or no matching row, the bound is
            // the current time.
            val lastChannel = oldChannels().lastOrNull() as? ChannelImpl
            val participantsKey = lastChannel?.joinParticipantUserIds()
            val lastDbChannel = if (participantsKey == null) null
            else database.getUserDao().getChatsByRoomStructureKey(participantsKey).firstOrNull()

            val before = lastDbChannel?.lastReadTime ?: System.currentTimeMillis()
            // Reads up to count rows older than the bound.
            val dbChannels = database.getUserDao().getPagedChats(before, request.count)
            // An empty database page falls back to the API, anchored on that row's server id; that
            // path completes the request later, from the callback, while the database path
            // completes it here.
            if (dbChannels.isEmpty()) {
                fetchChannelsPage(channelsAPI, request, database, lastDbChannel?.serverId, scope)
            } else {
                val syncedChannels = reconcileChannels(dbChannels, database, scope)
                request.completion(Result.success(syncedChannels))
            }
        }
        .launchIn(scope)
}

/**
 * Passes the fetched page, the old-channel reader and the accumulator to ChannelSyncContinuation
 * and runs it.
 */
private suspend fun fetchChannels(
    newChannels: List<RemoteChannel>?,
    oldChannels: () -> List<ChannelChat>,
    loggedUserUID: String,
    repository: ChannelRepository,
    channelsFetchRequest: ChannelsFetchRequest,
    database: ChatDatabase,
    scope: CoroutineScope,
    allNewChannels: ArrayList<ChannelImpl>
) {

    ChannelSyncContinuation(newChannels, oldChannels, repository, allNewChannels, channelsFetchRequest, database, loggedUserUID, scope).invoke()

}

/*
 * Keeps each participant's presence in step with the chat service and the local database.
 * syncParticipants cancels any earlier presence job of each other participant, syncs presence once
 * while blocking, then launches a job that finds the chat's server id and feeds that participant's
 * filtered presence events to a PresenceUpdateHandler, which ends in syncLastSeen. It also watches
 * the connection state to mark the local user online or offline and, on connect, replays each
 * other participant's finished subscription result.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.ChatParticipants
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.BaseChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.ChatChannelMeChannelParticipant
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.ChatNetworkService
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUser
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelAndUser
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Date

/**
 * The user row is stored first, so a null lastSeen still records the user; with a date, lastLogin
 * on every existing join of that user is set to its epoch milliseconds.
 */
internal suspend fun syncLastSeen(database: ChatDatabase, chatId: String, userId: String, lastSeen: Date?) {
    database.getChannelDao().insertUser(DatabaseUser(userId))
    if (lastSeen == null) return
    lastSeen.time
    val channels = database.getChannelDao().getByUserId(userId)
    channels.forEach { channel ->
        channel.lastLogin = runCatching { lastSeen.time }.getOrNull()
        database.getChannelDao().updateJoin(channel)
    }
    // A new join is stored only when the user has none yet
    if (channels.isNotEmpty()) return
    // If no chat matches chatId, or its lastSyncTime is null, no join is inserted.
    database.getUserDao().getChatByServerId(chatId)?.run { lastSyncTime }
        ?.let {
            val userChannelJoin = DatabaseChannelAndUser(
                userId = userId,
                channelDatabaseId = it,
                lastLogin = lastSeen.time
            )
            database.getChannelDao().insertJoin(userChannelJoin)
        }
}

internal fun ChatParticipants.syncParticipants(
    chatDatabase: ChatDatabase,
    chatServiceAPI: ChatNetworkService,
    logger: PriorityLogger?,
    scope: CoroutineScope
) {
    // Each other participant is cast to BaseChatParticipant, so any other implementation fails
    // here with a ClassCastException.
    others.forEach { other ->
        val baseParticipant = other as BaseChatParticipant
        val job = baseParticipant.receivePresenceFromRemoteJob
        // Cancelling the old job first keeps repeated calls from leaving two collectors emitting
        // states for the same participant.
        job?.cancel()
        runBlocking {
            baseParticipant.syncParticipantPresence(
                chatServiceAPI,
                logger,
                scope
            )
        }
        baseParticipant.receivePresenceFromRemoteJob = (scope.launch {
            // The chat id is made of the participants' sorted user ids
            val chatId = this@syncParticipants.list.map { it.userId }.sorted().joinToString(separator = "#")
            // A chat found by the room key wins; otherwise the participant's channelId is tried as
            // a local id, and without a server id the job ends without listening.
            val serverId = (chatDatabase.getUserDao().getChatsByRoomStructureKey(chatId).firstOrNull()
                ?: chatDatabase.getUserDao().getChatByLocalId(baseParticipant.channelId))
                ?.serverId
                ?: return@launch
            // Only events whose userId matches this participant reach the handler, and collection
            // runs as a child of this job, so cancelling it stops the updates.
            chatServiceAPI.channelUpdates
                .let { UserPresenceFlow(it, other) }
                .onEach(PresenceUpdateHandler(other, chatDatabase, serverId)::onPresenceEvent)
                .launchIn(this)
        })
    }

    chatServiceAPI.state.onEach { state ->
        val me = this@syncParticipants.me as ChatChannelMeChannelParticipant
        when (state) {
            is Connector.State.Connected.Companion -> {
                me.emitState(ChatParticipant.State.Joined.Online)
                this@syncParticipants.others.forEach { other ->
                    val participant = other as BaseChatParticipant
                    // Only a subscription job that has completed without cancellation is awaited;
                    // a running, cancelled or absent job leaves the participant's state unchanged.
                    ChatSubscriptionManager.registerUser(participant.userId)
                        .subscriptionJob
                        ?.takeUnless { it.isActive || it.isCancelled || !it.isCompleted }
                        ?.await()
                        ?.let { participant.emitState(it as ChatParticipant.State) }
                }
            }

            is Connector.State.Disconnected,
            is Connector.State.Disconnected.Error.ExpiredCredentials,
            is Connector.State.Disconnected.Error.InvalidCredentials -> {
                // The current time is stamped as last login, so each disconnect reports the moment
                // this state arrived.
                val offline = ChatParticipant.State.Joined.Offline(ChatParticipant.State.Joined.Offline.LastLogin.At(Date()))
                me.emitState(offline)
            }

            else -> Unit
        }
    }.launchIn(scope)
}

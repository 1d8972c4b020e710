/*
 * Mirrors a batch of remote channels into the local database and then publishes them. For each
 * remote channel it reuses or inserts the stored row, reloads it by server id, turns it into a
 * ChannelImpl, and records every other participant with a join row. It then reads the current
 * channel list through the snapshot function and appends the channels not already in it. The
 * merged list is emitted through the repository, and the request is completed with only the synced
 * channels.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelRepository
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelsFetchRequest
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.toChannel
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.toEntity
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUser
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelAndUser
import kotlinx.coroutines.CoroutineScope

internal class ChannelSyncContinuation(
    private val channels: List<RemoteChannel>?,
    private val channelsSnapshot: () -> Any?,
    private val channelRepository: ChannelRepository,
    private val channelsToSync: MutableList<ChannelImpl>,
    private val request: ChannelsFetchRequest,
    private val chatDatabase: ChatDatabase,
    private val userId: String,
    private val scope: CoroutineScope,
) {
    suspend fun invoke() {
        channels?.forEach { channel ->
            val channelUsers =
                chatDatabase.getUserDao().getChatsByRoomStructureKey(channel.toEntity(userId).roomStructureKey).lastOrNull()
            // A new row is inserted only when no stored row matches the room structure key or the
            // last match has no lastSyncTime; in that case the insert's return value becomes
            // syncTime.
            val syncTime = channelUsers?.lastSyncTime
                ?: chatDatabase.getUserDao().insertChat(channel.toEntity(userId))
            // The row is read back by server id so that newly inserted and existing channels are
            // handled alike; it is expected to exist at this point.
            val dbChannel = chatDatabase.getUserDao().getChatByServerId(channel.channelId)
            channelsToSync.add(dbChannel!!.toChannel(userId, scope))
            val users =
                channel.participants.filter { userId != it }
            for (user in users) {
                chatDatabase.getChannelDao().insertUser(DatabaseUser(user))
                val join = DatabaseChannelAndUser((user), syncTime, null)
                chatDatabase.getChannelDao().insertJoin(join)
            }
        }
        val channelsSnapshot =
            this.channelsSnapshot.invoke() as List<ChannelImpl>
        // Snapshot order is kept and new channels are appended: a snapshot of [a, b] with synced
        // [b, c] gives [a, b, c].
        val idsInTheSnapshot: List<String?> = channelsSnapshot.map({ snapshotChannel -> snapshotChannel.id })
        val channelsNotInSnapshot: List<ChannelImpl> =
            channelsToSync.filter { c -> idsInTheSnapshot.contains(c.id).not() }
        val allChannels = channelsSnapshot.plus(channelsNotInSnapshot)
        channelRepository.emitChannels(allChannels)
        // Completion runs after the emit and receives only this batch, not the merged list.
        request.completion.invoke(Result.success(channelsToSync))
    }
}

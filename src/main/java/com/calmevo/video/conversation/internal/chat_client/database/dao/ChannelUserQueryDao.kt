package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelAndUser

/**
 * A null userId matches no rows, because SQL NULL never compares equal.
 */
internal interface ChannelUserQueryDao {

  // SELECT * FROM channels_users_join WHERE user_id = ?
  suspend fun getByUserId(userId: String): List<DatabaseChannelAndUser>

  // SELECT * FROM channels_users_join WHERE channel_database_id = ?
  suspend fun getByChannelId(channelId: Long): List<DatabaseChannelAndUser>
}

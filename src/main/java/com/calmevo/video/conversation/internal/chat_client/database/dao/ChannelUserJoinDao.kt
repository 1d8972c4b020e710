package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelAndUser
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUser

/**
 * insertUser takes a DatabaseUser; the implementation writes only its user id into the user
 * table.
 */
internal interface ChannelUserJoinDao : ChannelUserQueryDao {

  suspend fun insertJoin(join: DatabaseChannelAndUser): Long

  suspend fun insertUser(channel: DatabaseUser): Long

  suspend fun updateJoin(join: DatabaseChannelAndUser)
}

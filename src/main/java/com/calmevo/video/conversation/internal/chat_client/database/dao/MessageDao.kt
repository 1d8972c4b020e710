/*
 * Inserts and updates DatabaseChannelState rows, with insertion returning a Long; the reads are
 * inherited from MessageQueryDao.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelState

internal interface MessageDao : MessageQueryDao {

  suspend fun insertMessage(message: DatabaseChannelState): Long

  suspend fun updateMessage(message: DatabaseChannelState)
}

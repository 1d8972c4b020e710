package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUserConsumptionIndex

import kotlinx.coroutines.flow.Flow

/**
 * Reads of the user_consumption_index table: how far each user has read in a channel, by the
 * channel's database id.
 */
internal interface UserConsumptionIndexDao {

  fun getConsumptionIndex(channelDatabaseId: Long): Flow<List<DatabaseUserConsumptionIndex>>

  suspend fun getConsumptionIndexes(channelDatabaseId: Long): List<DatabaseUserConsumptionIndex>

  fun observeAllByChannel(channelDatabaseId: Long): Flow<List<DatabaseUserConsumptionIndex>>

  suspend fun getAllByChannel(channelDatabaseId: Long): List<DatabaseUserConsumptionIndex>

  suspend fun getLatestTimestamp(): Long?
}

/*
 * Adds an insert of DatabaseUserConsumptionIndex rows to the consumption index reads inherited
 * from UserConsumptionIndexDao.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUserConsumptionIndex

internal interface ReactionDao : UserConsumptionIndexDao {

  suspend fun insertReaction(reaction: DatabaseUserConsumptionIndex)
}

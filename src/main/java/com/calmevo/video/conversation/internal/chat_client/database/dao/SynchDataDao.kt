/*
 * Stores a UserAnchor, which getSynchData of the inherited SynchDataQuery reads back.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.UserAnchor

internal interface SynchDataDao : SynchDataQuery {

  suspend fun insertSynchData(user: UserAnchor)
}

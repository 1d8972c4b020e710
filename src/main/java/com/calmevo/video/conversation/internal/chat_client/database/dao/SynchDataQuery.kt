package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.UserAnchor

/**
 * getSynchData blocks its caller, so call it off the main thread and outside suspending
 * transactions.
 */
internal interface SynchDataQuery {

  // Returns the first stored row, or null if the table is empty.
  fun getSynchData(): UserAnchor?
}

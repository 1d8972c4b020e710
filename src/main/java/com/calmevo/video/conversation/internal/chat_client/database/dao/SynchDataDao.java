package com.calmevo.video.conversation.internal.chat_client.database.dao;

import com.calmevo.video.conversation.internal.chat_client.database.entities.UserAnchor;

import kotlin.coroutines.Continuation;

/**
 * Combines the suspending insert with the blocking getSynchData read from SynchDataQuery.
 */
public interface SynchDataDao extends SynchDataQuery {

  Object insertSynchData(UserAnchor user, Continuation continuation);
}

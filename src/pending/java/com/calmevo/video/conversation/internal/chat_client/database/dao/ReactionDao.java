package com.calmevo.video.conversation.internal.chat_client.database.dao;

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUserConsumptionIndex;

import kotlin.coroutines.Continuation;

/**
 * insertReaction takes a DatabaseUserConsumptionIndex. The reads come from
 * UserConsumptionIndexDao.
 */
public interface ReactionDao extends UserConsumptionIndexDao {

  Object insertReaction(DatabaseUserConsumptionIndex reaction, Continuation continuation);
}

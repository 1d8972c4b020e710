package com.calmevo.video.conversation.internal.chat_client.database.dao;

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUserConsumptionIndex;

import sd.d_2;

/**
 * insertReaction takes a DatabaseUserConsumptionIndex. The reads come from
 * UserConsumptionIndexDao.
 */
public interface ReactionDao extends UserConsumptionIndexDao {

  Object insertReaction(DatabaseUserConsumptionIndex reaction, d_2 continuation);
}

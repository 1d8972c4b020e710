package com.calmevo.video.conversation.internal.chat_client.database.dao;

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelState;

import sd.d_2;

/**
 * Write operations for messages. The reads come from MessageQueryDao, which this extends.
 */
public interface MessageDao extends MessageQueryDao {

  Object insertMessage(DatabaseChannelState message, d_2 continuation);

  Object updateMessage(DatabaseChannelState message, d_2 continuation);
}

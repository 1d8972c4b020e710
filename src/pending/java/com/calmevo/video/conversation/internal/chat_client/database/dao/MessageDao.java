package com.calmevo.video.conversation.internal.chat_client.database.dao;

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelState;

import kotlin.coroutines.Continuation;

/**
 * Write operations for messages. The reads come from MessageQueryDao, which this extends.
 */
public interface MessageDao extends MessageQueryDao {

  Object insertMessage(DatabaseChannelState message, Continuation continuation);

  Object updateMessage(DatabaseChannelState message, Continuation continuation);
}

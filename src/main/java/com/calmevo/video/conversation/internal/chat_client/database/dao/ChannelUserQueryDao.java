package com.calmevo.video.conversation.internal.chat_client.database.dao;

import kotlin.coroutines.Continuation;

/**
 * A null userId matches no rows, because SQL NULL never compares equal.
 */
public interface ChannelUserQueryDao {

  // SELECT * FROM channels_users_join WHERE user_id = ?
  Object getByUserId(String userId, Continuation continuation);

  // SELECT * FROM channels_users_join WHERE channel_database_id = ?
  Object getByChannelId(long channelId, Continuation continuation);
}

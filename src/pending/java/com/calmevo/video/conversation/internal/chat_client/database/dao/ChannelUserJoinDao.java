package com.calmevo.video.conversation.internal.chat_client.database.dao;

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUser;
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelAndUser;

import kotlin.coroutines.Continuation;

/**
 * insertUser takes a DatabaseUser, but the implementation writes only its user id into the user
 * table.
 */
public interface ChannelUserJoinDao extends ChannelUserQueryDao {

  Object insertJoin(DatabaseChannelAndUser join, Continuation continuation);

  Object insertUser(DatabaseUser channel, Continuation continuation);

  Object updateJoin(DatabaseChannelAndUser join, Continuation continuation);
}

package com.calmevo.video.conversation.internal.chat_client.database.dao;

import com.calmevo.video.conversation.internal.chat_client.database.entities.ChannelEntity;
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelAndUser;

import sd.d_2;

/**
 * insertUser takes a ChannelEntity, but the implementation writes only its user id into the user
 * table.
 */
public interface ChannelUserJoinDao extends ChannelUserQueryDao {

  Object insertJoin(DatabaseChannelAndUser join, d_2 continuation);

  Object insertUser(ChannelEntity channel, d_2 continuation);

  Object updateJoin(DatabaseChannelAndUser join, d_2 continuation);
}

package com.calmevo.video.conversation.internal.chat_client.database.dao;

import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel;

import sd.d_2;

/**
 * Write operations for chats. The reads come from ChatQueryDao, which this extends.
 */
public interface ChatDao extends ChatQueryDao {

  Object insertChat(ChatDbChannel chat, d_2 continuation);

  Object updateChat(ChatDbChannel chat, d_2 continuation);

  Object deleteChat(ChatDbChannel chat, d_2 continuation);
}

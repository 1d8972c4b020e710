package com.calmevo.video.conversation.internal.chat_client.database.dao;

import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel;

import kotlin.coroutines.Continuation;

/**
 * Write operations for chats. The reads come from ChatQueryDao, which this extends.
 */
public interface ChatDao extends ChatQueryDao {

  Object insertChat(ChatDbChannel chat, Continuation continuation);

  Object updateChat(ChatDbChannel chat, Continuation continuation);

  Object deleteChat(ChatDbChannel chat, Continuation continuation);
}

package com.calmevo.video.conversation.internal.chat_client.database.dao;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

/**
 * Channel-scoped reads take a numeric channelId, and chat-scoped ones take a String chatId. These
 * are different keys, not interchangeable.
 */
public interface MessageQueryDao {

  Object getMessagesPage(long channelId, long startFrom, int pageSize, Continuation continuation);

  Object getMessagesInRange(long channelId, long target, Continuation continuation);

  Object getMessageById(long messageId, Continuation continuation);

  Object getMessagesByChat(String chatId, Continuation continuation);

  Object getAllMessages(Continuation continuation);

  Flow observeMessages(long id, String chatId);

  Object deleteMessagesByChat(String chatId, Continuation continuation);

  Object deleteMessageById(long messageId, Continuation continuation);

  Object getLatestMessage(long channelId, Continuation continuation);

  Object getUnreadCount(String chatId, Continuation continuation);
}

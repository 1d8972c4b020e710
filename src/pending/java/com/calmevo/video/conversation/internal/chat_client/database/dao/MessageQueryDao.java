package com.calmevo.video.conversation.internal.chat_client.database.dao;

import sd.d_2;

/**
 * Channel-scoped reads take a numeric channelId, and chat-scoped ones take a String chatId. These
 * are different keys, not interchangeable.
 */
public interface MessageQueryDao {

  Object getMessagesPage(long channelId, long startFrom, int pageSize, d_2 continuation);

  Object getMessagesInRange(long channelId, long target, d_2 continuation);

  Object getMessageById(long messageId, d_2 continuation);

  Object getMessagesByChat(String chatId, d_2 continuation);

  Object getAllMessages(d_2 continuation);

  yg.e_2 observeMessages(long id, String chatId);

  Object deleteMessagesByChat(String chatId, d_2 continuation);

  Object deleteMessageById(long messageId, d_2 continuation);

  Object getLatestMessage(long channelId, d_2 continuation);

  Object getUnreadCount(String chatId, d_2 continuation);
}

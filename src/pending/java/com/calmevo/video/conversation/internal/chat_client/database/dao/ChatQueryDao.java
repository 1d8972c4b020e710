package com.calmevo.video.conversation.internal.chat_client.database.dao;

import sd.d_2;

public interface ChatQueryDao {

  Object getChatById(String chatId, d_2 continuation);

  Object getAllChats(d_2 continuation);

  /**
   * The observe methods return a stream instead of taking a continuation, unlike the one-shot
   * queries.
   */
  yg.e_2 observeAllChats();

  yg.e_2 observeChatById(String chatId);

  yg.e_2 observeChatIds();

  yg.e_2 observeChatsByUser(String userId);

  Object getChatCountForUser(String userId, d_2 continuation);

  Object deleteChatById(String chatId, d_2 continuation);

  Object getPagedChats(long offset, int limit, d_2 continuation);
}

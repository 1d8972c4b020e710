package com.calmevo.video.conversation.internal.chat_client.database.dao;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

public interface ChatQueryDao {

  Object getChatById(String chatId, Continuation continuation);

  Object getAllChats(Continuation continuation);

  /**
   * The observe methods return a stream instead of taking a continuation, unlike the one-shot
   * queries.
   */
  Flow observeAllChats();

  Flow observeChatById(String chatId);

  Flow observeChatIds();

  Flow observeChatsByUser(String userId);

  Object getChatCountForUser(String userId, Continuation continuation);

  Object deleteChatById(String chatId, Continuation continuation);

  Object getPagedChats(long offset, int limit, Continuation continuation);
}

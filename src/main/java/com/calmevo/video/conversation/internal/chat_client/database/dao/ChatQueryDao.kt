package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel

import kotlinx.coroutines.flow.Flow

internal interface ChatQueryDao {

  suspend fun getChatById(chatId: String): ChatDbChannel?

  suspend fun getAllChats(): List<ChatDbChannel>

  /**
   * The observe methods return a stream instead of taking a continuation, unlike the one-shot
   * queries.
   */
  fun observeAllChats(): Flow<List<ChatDbChannel>>

  fun observeChatById(chatId: String): Flow<ChatDbChannel?>

  fun observeChatIds(): Flow<List<ChatDbChannel>>

  fun observeChatsByUser(userId: String): Flow<ChatDbChannel?>

  suspend fun getChatCountForUser(userId: String): ChatDbChannel?

  suspend fun deleteChatById(chatId: String): List<ChatDbChannel>

  suspend fun getPagedChats(offset: Long, limit: Int): List<ChatDbChannel>
}

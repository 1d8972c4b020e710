/*
 * Read queries for stored chats: suspending one-shot lookups by server id, local id or
 * room-structure key, a full and a paged listing, and observers that return a Flow instead of a
 * single result.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel

import kotlinx.coroutines.flow.Flow

internal interface ChatQueryDao {

  suspend fun getChatByServerId(serverId: String): ChatDbChannel?

  suspend fun getAllChats(): List<ChatDbChannel>

  /**
   * The observe methods return a stream instead of taking a continuation, unlike the one-shot
   * queries.
   */
  fun observeAllChats(): Flow<List<ChatDbChannel>>

  fun observeChatByRoomStructureKey(roomStructureKey: String): Flow<ChatDbChannel?>

  fun observeDeletedChats(): Flow<List<ChatDbChannel>>

  /**
   * The element type is nullable, so the Flow can emit null when no chat has that local id.
   */
  fun observeChatByLocalId(localId: String): Flow<ChatDbChannel?>

  suspend fun getChatByLocalId(localId: String): ChatDbChannel?

  suspend fun getChatsByRoomStructureKey(roomStructureKey: String): List<ChatDbChannel>

  suspend fun getPagedChats(offset: Long, limit: Int): List<ChatDbChannel>
}

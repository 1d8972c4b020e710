/*
 * Reads and deletes on stored messages. All of them suspend except observeMessages, which returns
 * a Flow. Single-message lookups return null for no match. getAllMessages returns one Long? rather
 * than a list, and getUnreadCount returns a plain Int.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelState

import kotlinx.coroutines.flow.Flow

/**
 * Channel-scoped reads take a numeric channelId, and chat-scoped ones take a String chatId. These
 * are different keys, not interchangeable.
 */
internal interface MessageQueryDao {

  /**
   * To get the next older page, pass the creation time of the oldest message already loaded as
   * startFrom. The implementation's bound is strict, so that message is not returned twice.
   */
  suspend fun getMessagesPage(channelId: Long, startFrom: Long, pageSize: Int): List<DatabaseChannelState>

  suspend fun getMessagesInRange(channelId: Long, target: Long): DatabaseChannelState?

  suspend fun getMessageById(messageId: Long): DatabaseChannelState?

  suspend fun getMessagesByChat(chatId: String): DatabaseChannelState?

  suspend fun getAllMessages(): Long?

  fun observeMessages(id: Long, chatId: String): Flow<List<DatabaseChannelState>>

  suspend fun deleteMessagesByChat(chatId: String)

  suspend fun deleteMessageById(messageId: Long)

  suspend fun getLatestMessage(channelId: Long): DatabaseChannelState?

  suspend fun getUnreadCount(chatId: String): Int

  suspend fun getMessageByAttributes(attributes: String): DatabaseChannelState?

  suspend fun getOldestMessage(channelId: Long): DatabaseChannelState?

  suspend fun getMessageByLocalId(localId: String): DatabaseChannelState?
}

/*
 * Writes of ChatDbChannel rows: insert, which returns a Long, update and delete; reads are
 * inherited from ChatQueryDao.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao

import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel

internal interface ChatDao : ChatQueryDao {

  suspend fun updateChat(chat: ChatDbChannel)

  suspend fun deleteChat(chat: ChatDbChannel)

  suspend fun insertChat(chat: ChatDbChannel): Long
}

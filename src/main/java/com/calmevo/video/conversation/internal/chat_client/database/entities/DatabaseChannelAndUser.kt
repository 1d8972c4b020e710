/*
 * Links a user id to a channel's database id, with lastLogin defaulting to 0.
 */
package com.calmevo.video.conversation.internal.chat_client.database.entities

data class DatabaseChannelAndUser(
    val userId: String,
    val channelDatabaseId: Long,
    var lastLogin: Long? = 0L,
)

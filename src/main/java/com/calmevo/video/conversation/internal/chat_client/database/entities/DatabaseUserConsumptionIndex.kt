/*
 * Immutable row holding a channel's database and server ids, a user, a message id, a timestamp and
 * an isLocal flag.
 */
package com.calmevo.video.conversation.internal.chat_client.database.entities

data class DatabaseUserConsumptionIndex(
    val channelDatabaseId: Long,
    val channelServerId: String,
    val userId: String,
    val timestamp: Long,
    val messageId: String,
    val isLocal: Boolean
)

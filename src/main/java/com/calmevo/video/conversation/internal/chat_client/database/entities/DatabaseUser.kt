package com.calmevo.video.conversation.internal.chat_client.database.entities

/**
 * A row of the `user` table: only the user id is stored.
 */
internal class DatabaseUser(val userId: String)

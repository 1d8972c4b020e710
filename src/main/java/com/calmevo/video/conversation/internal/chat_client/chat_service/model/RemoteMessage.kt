/*
 * Serializable chat message record; timestamps stay strings, and updatedAt and deletedAt default
 * to null when absent.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.model

import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteMessage(
    val messageId: String,
    val channelId: String,
    val senderId: String,
    val messageBody: String,
    val createdAt: String,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val attributes: String
)

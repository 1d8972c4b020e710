/*
 * Identifies which user is typing in which channel, both as required string IDs.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import kotlinx.serialization.Serializable

@Serializable
internal data class UserTypingEvent(
    val userId: String,
    val channelId: String
)

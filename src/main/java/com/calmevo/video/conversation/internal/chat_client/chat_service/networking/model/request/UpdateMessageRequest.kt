/*
 * Serializable request body naming a channel, a message in it, and that message's replacement
 * text.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateMessageRequest(
    val channelId: String,
    val messageId: String,
    val updatedMessage: String
)

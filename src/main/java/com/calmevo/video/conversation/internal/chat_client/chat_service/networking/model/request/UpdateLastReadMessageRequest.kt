/*
 * Serializable request body pairing a channel id with the message id to record as last read.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateLastReadMessageRequest(
    val channelId: String,
    val messageId: String
)

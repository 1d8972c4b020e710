package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

/**
 * Request of `channel:message:add`; the server echoes attributes back in the added message.
 */
@Serializable
internal data class SendMessageRequest(
    val channelId: String,
    val messageBody: String,
    val attributes: String
)

package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

/**
 * Request of `channel:message:list`: the page of messages older than anchor (a message id), or
 * the newest page when anchor is null.
 */
@Serializable
internal data class GetMessagesRequest(
    val channelId: String,
    val anchor: String? = null
)

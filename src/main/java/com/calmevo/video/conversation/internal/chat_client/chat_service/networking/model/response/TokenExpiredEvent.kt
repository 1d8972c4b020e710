/*
 * Serializable event carrying a single message string and no expiry value.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import kotlinx.serialization.Serializable

@Serializable
internal data class TokenExpiredEvent(
    val message: String
)

/*
 * Serializable event carrying the expiresAt value as an unparsed string.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import kotlinx.serialization.Serializable

@Serializable
internal data class TokenAboutToExpireEvent(
    val expiresAt: String
)

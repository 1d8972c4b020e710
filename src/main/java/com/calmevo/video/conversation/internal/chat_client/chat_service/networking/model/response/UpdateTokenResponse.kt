/*
 * Serializable response pairing a LoggedUser with an expiresAt value kept as a raw string.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.LoggedUser
import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateTokenResponse(val user: LoggedUser, val expiresAt: String)

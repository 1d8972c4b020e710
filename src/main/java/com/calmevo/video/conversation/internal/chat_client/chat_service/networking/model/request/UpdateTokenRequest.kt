/*
 * Serializable request body carrying only the replacement token value.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateTokenRequest(val newToken: String)

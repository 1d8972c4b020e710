/*
 * Serializable request body naming the single message to fetch by its id.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class GetMessageByIdRequest(val messageId: String)

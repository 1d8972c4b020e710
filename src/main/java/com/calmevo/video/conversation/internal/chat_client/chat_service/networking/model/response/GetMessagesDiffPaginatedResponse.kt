/*
 * Holds one page of messages returned by the server, together with an optional anchor string.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import kotlinx.serialization.Serializable

@Serializable
internal data class GetMessagesDiffPaginatedResponse(
    val messages: List<RemoteMessage>,
    val anchor: String? = null
)

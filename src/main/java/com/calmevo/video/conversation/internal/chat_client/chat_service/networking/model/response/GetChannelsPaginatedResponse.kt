/*
 * Holds one page of channels returned by the server, together with an optional anchor string.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import kotlinx.serialization.Serializable

@Serializable
internal data class GetChannelsPaginatedResponse(
    val channels: List<RemoteChannel>,
    val anchor: String? = null
)

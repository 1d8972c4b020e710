/*
 * Serializable request carrying the timestamp from which channel changes are requested, with a
 * fixed default timestamp.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class GetChannelsDiffRequest(
    val dateFrom: String = "2021-01-01T00:00:00.000Z"
)

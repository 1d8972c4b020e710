/*
 * Serializable request for one channel's message changes since dateFrom, optionally paged by
 * anchor and pageSize, both null by default.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class GetMessagesDiffRequest(
    val channelId: String,
    val dateFrom: String,
    val anchor: String? = null,
    val pageSize: Int? = null,
)

/*
 * Serializable page request giving a page size and an optional anchor, which is null by default.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class GetChannelsPaginatedRequest(val pageSize: Int, val anchor: String? = null)

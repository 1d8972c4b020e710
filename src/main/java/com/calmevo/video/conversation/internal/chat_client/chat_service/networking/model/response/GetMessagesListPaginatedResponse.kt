/*
 * Carries one decoded page of RemoteMessage items together with two optional anchor strings.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import kotlinx.serialization.Serializable

/**
 * Anchor fields missing from the payload decode as null.
 */
@Serializable
internal data class GetMessagesListPaginatedResponse(val messages: List<RemoteMessage>, val anchor: String? = null, val prevAnchor: String? = null)

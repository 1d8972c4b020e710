/*
 * Serializable request body pairing a channel id with the new name to set.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateChannelFriendlyNameRequest(
    val channelId: String,
    val updatedName: String
)

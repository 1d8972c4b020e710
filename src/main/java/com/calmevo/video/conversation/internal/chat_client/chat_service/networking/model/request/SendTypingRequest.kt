/*
 * Serializable one-field request body holding the channel id that a typing event targets.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class SendTypingRequest(
    val channelId: String
)

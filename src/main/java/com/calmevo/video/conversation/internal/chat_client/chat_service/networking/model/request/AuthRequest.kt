/*
 * Serializable auth payload pairing a token with a SubscriptionType; property names become the
 * encoded keys.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthRequest(
    val token: String,
    val subscriptionType: SubscriptionType
)

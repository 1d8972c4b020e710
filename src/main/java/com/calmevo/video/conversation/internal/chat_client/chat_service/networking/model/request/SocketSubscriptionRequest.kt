/*
 * Serializable socket message that combines an action, an entity kind and the target ids it
 * applies to.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class SocketSubscriptionRequest(
    val type: SocketSubscriptionType,
    val entity: SocketSubscriptionEntity,
    val targets: List<String>
)

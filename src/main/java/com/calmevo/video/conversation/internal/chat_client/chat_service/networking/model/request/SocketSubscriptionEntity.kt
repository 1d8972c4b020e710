/*
 * Enum of the entity kinds a socket subscription can target, encoded as lowercase strings.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class SocketSubscriptionEntity {

    @SerialName("channel")
    CHANNEL,

    @SerialName("user")
    USER
}

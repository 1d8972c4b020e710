/*
 * Enum of the two actions a SocketSubscriptionRequest can carry, encoded as the short strings
 * "sub" and "unsub".
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class SocketSubscriptionType {

    @SerialName("sub")
    SUB,

    @SerialName("unsub")
    UNSUB
}

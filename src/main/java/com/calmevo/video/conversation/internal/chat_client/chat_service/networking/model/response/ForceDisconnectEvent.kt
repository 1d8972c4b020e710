/*
 * Models a server event that forces a disconnect, carrying one reason decoded from a snake_case
 * wire name.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ForceDisconnectEvent(
    val reason: Reason
) {
    /**
     * Decoding goes through ForceDisconnectReasonSerializer instead of the default enum
     * serializer.
     */
    @Serializable(ForceDisconnectReasonSerializer::class)
    enum class Reason {
        @SerialName("unknown")
        Unknown,
        @SerialName("user_disabled")
        UserDisabled,
        @SerialName("access_link_session_closed")
        AccessLinkSessionClosed
    }
}

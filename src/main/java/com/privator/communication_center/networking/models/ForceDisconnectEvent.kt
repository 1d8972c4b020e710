package com.privator.communication_center.networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event notifying that the user is forcibly disconnected, with a reason
 *
 * @param reason the reason for disconnection
 */
@Serializable
internal data class ForceDisconnectEvent(val reason: Reason) {

    /**
     * Reason the reason for disconnection
     */
    @Serializable(with = ForceDisconnectEventReasonSerializer::class)
    internal enum class Reason {
        @SerialName("unknown")
        Unknown,

        @SerialName("user_disabled")
        UserDisabled,

        @SerialName("access_link_session_closed")
        AccessLinkSessionClosed
    }
}

// Reads the @SerialName value declared on the enum constant via reflection
internal val ForceDisconnectEvent.Reason.serialName: String
    get() = this::class.java.getField(name).getAnnotation(SerialName::class.java)!!.value

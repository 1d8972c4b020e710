/*
 * Enum of two subscription modes, each encoded through its @SerialName as a lowercase word.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class SubscriptionType {

    @SerialName("manual")
    MANUAL,

    @SerialName("automatic")
    AUTOMATIC
}

/*
 * Serializable direction for reading messages, encoded as the lowercase SerialName strings rather
 * than the enum constant names.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class GetMessageDirection {
    @SerialName("backwards")
    BACKWARDS,
    @SerialName("forward")
    FORWARD
}

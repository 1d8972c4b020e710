/*
 * The two presence states a user can have, each sent as its lowercase serial name.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class UserPresence {
    @SerialName("offline")
    OFFLINE,

    @SerialName("online")
    ONLINE
}

/*
 * Reports a user's presence; lastAccess is optional and stays null when absent from input.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import kotlinx.serialization.Serializable

@Serializable
internal data class UserPresenceEvent(
    val userId: String,
    val presence: UserPresence,
    val lastAccess: String? = null
)

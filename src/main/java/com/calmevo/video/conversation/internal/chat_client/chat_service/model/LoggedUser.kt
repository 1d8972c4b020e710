/*
 * Serializable model of a logged-in user; lastAccess falls back to null when it is absent from the
 * decoded data.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.model

import kotlinx.serialization.Serializable

@Serializable
class LoggedUser(
    val userId: String,
    val companyId: String,
    val createdAt: String,
    val lastAccess: String? = null,
    private val channels: List<String>,
    private val active: Boolean
)

/*
 * Serializable user record whose lastAccess defaults to null; the class is open for subclassing.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.model

import kotlinx.serialization.Serializable

@Serializable
internal open class RemoteUser(
    val userId: String,
    val companyId: String,
    val createdAt: String,
    val lastAccess: String? = null
)

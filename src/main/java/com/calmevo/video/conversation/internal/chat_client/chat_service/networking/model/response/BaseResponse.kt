/*
 * Generic serializable envelope holding an integer status, a payload of type T, and an optional
 * ErrorReason.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import kotlinx.serialization.Serializable

@Serializable
internal data class BaseResponse<T>(
    val status: Int,
    val data: T,
    val error: ErrorReason? = null
)

/*
 * Serializable, open error details in which only code and message are non-null.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import kotlinx.serialization.Serializable

@Serializable
internal open class ErrorReason(
    val shortDescription: String?,
    val code: String,
    val message: String,
    val reason: String? = null
) {

    /**
     * Joins all four fields with single spaces, and a null field prints as the word null.
     */
    override fun toString(): String {
        return "$code $message $shortDescription $reason"
    }
}

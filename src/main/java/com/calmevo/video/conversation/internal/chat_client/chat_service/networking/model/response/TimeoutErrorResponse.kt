package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import kotlinx.serialization.Serializable

/**
 * Timeout error response class
 */
@Serializable
internal class TimeoutErrorResponse: ErrorReason(
    shortDescription = "Server response timed out!!",
    code = "-99",
    message = "",
    reason = ""
)

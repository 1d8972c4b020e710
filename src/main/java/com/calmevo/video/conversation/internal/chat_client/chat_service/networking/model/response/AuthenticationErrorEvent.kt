/*
 * Serializable event that holds nothing but an ErrorReason under the key error.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthenticationErrorEvent(val error: ErrorReason)

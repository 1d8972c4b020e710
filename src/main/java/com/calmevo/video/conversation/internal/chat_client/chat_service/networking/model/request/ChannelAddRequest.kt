/*
 * Serializable request body holding one participant string, encoded under the key participant.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class ChannelAddRequest(val participant: String)

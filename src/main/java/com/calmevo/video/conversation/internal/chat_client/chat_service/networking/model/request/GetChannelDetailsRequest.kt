/*
 * Serializable request holding only a channelId, encoded under that property name.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class GetChannelDetailsRequest(val channelId: String)

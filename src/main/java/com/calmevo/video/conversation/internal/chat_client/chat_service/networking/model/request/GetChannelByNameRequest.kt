/*
 * Serializable request wrapping one otoUniqueName string, encoded under that property name.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

@Serializable
internal data class GetChannelByNameRequest(val otoUniqueName: String)

/*
 * Holds a server response that sorts channels into three lists of RemoteChannel: created, updated
 * and deleted.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import kotlinx.serialization.Serializable

@Serializable
internal data class GetChannelsDiffResponse(
    val channelsCreated: List<RemoteChannel>,
    val channelsUpdated: List<RemoteChannel>,
    val channelsDeleted: List<RemoteChannel>
)

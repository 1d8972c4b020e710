package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request

import kotlinx.serialization.Serializable

/**
 * Request of `channel:group:add`: the group's name, the other participants and its room key.
 */
@Serializable
internal data class GroupAddRequest(
    val name: String,
    val participants: List<String>,
    val roomStructureKey: String
)

/*
 * Serializable model of a remote chat channel, holding its participants, last message, per-user
 * read indexes and timestamps; identity rests on channelId alone, so equals and hashCode agree.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.model

import kotlinx.serialization.Serializable

@Serializable
internal class RemoteChannel(
    val channelId: String,
    private val companyId: String,
    val friendlyName: String? = null,
    val participants: List<String>,
    private val lastRemoteMessage: RemoteMessage? = null,
    val lastReadUserMessage: List<RemoteUserConsumptionIndex>,
    val createdAt: String,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val otoUniqueName: String? = null,
    val roomAlias: String? = null,
) {
    // Channels are compared by their id only
    override fun equals(other: Any?): Boolean {
        // Any argument that is not a RemoteChannel, including null, yields false.
        return if (other is RemoteChannel) channelId == other.channelId else false
    }

    override fun hashCode(): Int {
        // Hashing only channelId keeps equal channels in the same bucket, so hash sets hold one
        // channel per id.
        return channelId.hashCode()
    }

    override fun toString(): String {
        // Lists every constructor property, including the private companyId and lastRemoteMessage.
        return "RemoteChannel(channelId=$channelId, companyId=$companyId, friendlyName=$friendlyName, participants=$participants" +
            ", lastRemoteMessage=$lastRemoteMessage, lastReadUserMessage=$lastReadUserMessage, createdAt=$createdAt, updatedAt=$updatedAt" +
            ", deletedAt=$deletedAt, otoUniqueName=$otoUniqueName, roomAlias=$roomAlias)"
    }
}

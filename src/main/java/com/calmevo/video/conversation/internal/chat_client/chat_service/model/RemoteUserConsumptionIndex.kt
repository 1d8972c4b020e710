/*
 * Records which message a user has consumed, as a serializable pair of user id and message index
 * with hand-written equality.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.model

import kotlinx.serialization.Serializable

@Serializable
internal class RemoteUserConsumptionIndex(
    val userId: String,
    val message: MessageIndex
) {

    /**
     * Equality here compares both id and createdAt, unlike the outer class.
     */
    @Serializable
    class MessageIndex(
        val id: String,
        val createdAt: String
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MessageIndex) return false
            if (id != other.id) return false
            if (createdAt != other.createdAt) return false

            return true
        }

        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + createdAt.hashCode()
            return result
        }

        override fun toString(): String {
            return "MessageIndex(id=$id, createdAt=$createdAt)"
        }
    }

    // Only the user and the message id take part in equality, not the message's creation time
    override fun equals(other: Any?): Boolean {
        return (other as? RemoteUserConsumptionIndex)?.let { userId == it.userId && message.id == it.message.id }
            ?: false
    }

    /**
     * Hashes only userId and message.id to stay consistent with equals; two indexes for user u and
     * message m1 with different createdAt values are equal and hash the same, though their
     * MessageIndex objects differ.
     */
    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + message.id.hashCode()
        return result
    }

    override fun toString(): String {
        return "RemoteUserConsumptionIndex(userId=$userId, message=$message)"
    }
}

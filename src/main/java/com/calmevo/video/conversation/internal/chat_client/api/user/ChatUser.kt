package com.calmevo.video.conversation.internal.chat_client.api.user

/**
 * A chat user, known by id. Equality is by instance: the subscriptions kept for a user
 * (subscriptionJob, subscriptionMap) are stored per instance.
 */
internal class ChatUser(val id: String) {

    val userId: String get() = id
}

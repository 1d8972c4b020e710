/*
 * Splits a message list by author when the object is built. Messages created by myUserId go to my,
 * and all others go to other.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal

import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.Messages
import com.calmevo.video.conversation.OtherMessage

internal data class MessagesImpl(
    private val myUserId: String,
    override val list: List<Message>
) : Messages {

    override val my: List<Message> = list.filter { it.creator.userId == myUserId }

    /**
     * Messages from other users that are not OtherMessage instances are left out of other.
     */
    override val other: List<OtherMessage> = list.filter { it.creator.userId != myUserId }.filterIsInstance<OtherMessage>()

}

/*
 * Bundles a channel id, a message count and a callback that receives the fetched messages or the
 * failure.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal

import com.calmevo.video.conversation.Message

internal data class MessagesFetchRequest(
    private val channelId: String,
    val count: Int,
    val completion: (Result<List<Message>>) -> Unit
)

/*
 * A ChannelImpl that also carries a friendly name and room alias.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal

import kotlinx.coroutines.CoroutineScope

internal class NamedChannel(
    id: String,
    val friendlyName: String,
    val roomAlias: String,
    userId: String,
    otherUserIds: List<String>,
    scope: CoroutineScope
) : ChannelImpl(id, userId, otherUserIds, scope)

/*
 * Supplies the channel repository's most recent replayed channel list, or an empty list if nothing
 * has been emitted yet, as an untyped snapshot function.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelRepository

internal class ReplayCacheSnapshot(private val channelRepository: ChannelRepository) :
    () -> Any? {
    override fun invoke(): List<ChannelImpl> {
        return channelRepository.channels.replayCache.lastOrNull() ?: listOf<ChannelImpl>()
    }
}

package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import kotlinx.coroutines.Job

internal object ChannelTransformer : (ChannelImpl) -> Job? {

    /**
     * Always returns null, so no channel ever yields a Job.
     */
    override fun invoke(it: ChannelImpl): Job? {
        return null
    }
}

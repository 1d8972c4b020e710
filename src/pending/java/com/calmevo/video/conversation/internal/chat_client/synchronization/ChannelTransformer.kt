package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import vg.SyncJob

internal object ChannelTransformer : (ChannelImpl) -> SyncJob? {

    /**
     * Always returns null, so no channel ever yields a SyncJob.
     */
    override fun invoke(it: ChannelImpl): SyncJob? {
        return null
    }
}

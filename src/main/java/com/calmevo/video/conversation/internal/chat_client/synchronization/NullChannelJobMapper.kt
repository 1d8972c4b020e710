package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Messages
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow

internal object NullChannelJobMapper : (SharedFlow<Messages>) -> Job? {
    override fun invoke(it: SharedFlow<Messages>): Job? = null
}

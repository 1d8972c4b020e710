package com.calmevo.video.conversation.internal.chat_client.synchronization

import kotlinx.coroutines.Job
import yg.z_2

internal object NullChannelJobMapper : (z_2) -> Job? {
    override fun invoke(it: z_2): Job? = null
}

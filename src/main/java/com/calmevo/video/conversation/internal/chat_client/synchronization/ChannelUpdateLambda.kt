/*
 * Suspend callback that ignores its Boolean argument, passes the channel held by the shared
 * reference to updateChannelTimestamp when one is present, then emits an empty message list on the
 * channel.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelChat
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ChannelUpdateLambda(val ref: Ref.ObjectRef<ChatDbChannel?>,
    val database: ChatDatabase,
    val scope: CoroutineScope,
    val channel: ChannelChat) : suspend (Boolean) -> Unit {
    override suspend fun invoke(it: Boolean) {
        // The reference is read at call time, so a value stored after construction is used; a null
        // element skips only this step and the emit still runs, which needs channel to be a
        // ChannelImpl or the cast throws.
        ref.element?.let { updateChannelTimestamp(it, database, scope) }
        (channel as ChannelImpl).emitMessages(emptyList())
    }
}

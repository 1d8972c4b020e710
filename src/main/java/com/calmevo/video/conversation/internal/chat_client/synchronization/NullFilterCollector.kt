package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.MessagesFetchRequest
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that filters out null values from the flow of [MessagesFetchRequest]
 * and forwards only the non-null ones.
 *
 * @property collector The [FlowCollector] to collect the non-null values.
 */
internal class NullFilterCollector(private val collector: FlowCollector<MessagesFetchRequest>) : FlowCollector<MessagesFetchRequest?> {
    override suspend fun emit(value: MessagesFetchRequest?) {
        // A null request is dropped without notice, so the wrapped collector only ever receives
        // non-null requests.
        value ?: return
        collector.emit(value)
    }
}

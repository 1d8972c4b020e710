package com.calmevo.video.conversation.internal.chat_client.synchronization

internal class ListCollectedCallback(private val callback: () -> Unit) : suspend (List<Any?>) -> Unit {
    override suspend fun invoke(oldValue: List<Any?>) {
        callback.invoke()
    }
}

/*
 * Declares the chat client contract on top of Connector: a shared flow of channel lists,
 * one-to-one and group conversation creation returning Result, a retry policy with an optional
 * callback, and disconnectAndClearRemote. Its companion keeps the most recently created client and
 * disconnects it before building and storing a new ChatClient2.
 */
package com.calmevo.video.conversation.internal.chat_client.client

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.user.ChatUser
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_networking.connector.Connector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow

internal interface ChatClient : Connector {

    val channelUpdatesFlow: SharedFlow<List<ChannelImpl>>

    fun createConversation(user: ChatUser): Result<ChannelImpl>

    fun createGroupConversation(id: String, users: List<ChatUser>, friendlyName: String): Result<ChannelImpl>

    fun setRetryPolicy(maxRetries: Int, callback: ((Result<List<ChannelImpl>>) -> Unit)?)

    fun disconnectAndClearRemote()

    companion object Companion {

        private var instance: ChatClient? = null

        fun create(
            configuration: Configuration,
            scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
        ): ChatClient {
            // Null on the first call, so nothing is disconnected then.
            instance?.disconnect()
            return ChatClient2(configuration, scope).also { instance = it }
        }
    }
}

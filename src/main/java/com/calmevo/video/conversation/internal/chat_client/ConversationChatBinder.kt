package com.calmevo.video.conversation.internal.chat_client

import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.State
import com.calmevo.video.User
import com.calmevo.video.conversation.internal.DefaultConversation
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_networking.connector.Connector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * Bind a conversation with the chat client
 * @receiver The chat client
 * @param connectedUser The connected user
 * @param callClient The call client
 * @param conversation The conversation
 * @param scope The coroutine scope to bind the conversation with
 */
internal fun ChatClient.bindChatClient(
    connectedUser: User,
    callClient: CallClientInstance,
    conversation: DefaultConversation,
    scope: CoroutineScope
) {
    logger?.info(131072, message = "Bind Conversation to chat client...")
    // Created once per binding and reused by every connect triggered below.
    val chatCredentialsProvider = CallClientChatCredentialsProvider(callClient, scope)
    conversation.state
        .onEach {
            when (it) {
                // Connect only from Disconnected, so repeated Connecting emissions don't restart a
                // client that is already connecting or connected. The token supplier is passed as
                // a reference, not as a token fetched here.
                State.Connecting -> if (state.value is Connector.State.Disconnected) connect(connectedUser.userId, chatCredentialsProvider::fetchCredentials)
                State.Disconnecting -> disconnect()
                else -> Unit
            }
        }
        // Collected undispatched, so the pending Connecting is read before bindConversationStates,
        // bound next on another thread, overwrites it with the client's Disconnected.
        .let { scope.launch(start = CoroutineStart.UNDISPATCHED) { it.collect() } }
}

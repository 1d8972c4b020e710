package com.calmevo.video.conversation.internal.chat_client

import com.calmevo.video.conference.internal.comm_center.toState
import com.calmevo.video.conversation.internal.DefaultConversation
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient
import com.calmevo.video.utils.logger.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Bind ChatClient states to Conversation states
 * @receiver The chat client
 * @param conversation The conversation
 * @param scope The coroutine scope to bind the conversation with
 */
internal fun ChatClient.bindConversationStates(conversation: DefaultConversation, scope: CoroutineScope) {
    logger?.info(131072, message = "Bind conversation to chat client states...")
    state
        .onEach {
            logger?.info(131072, message = "Conversation state changed...")
            logger?.debug(131072, message = "Conversation state changed = $it")
            // Each client state overwrites the conversation state, so the conversation mirrors the
            // client. bindChatClient observes this same flow, so the written value also reaches
            // it.
            conversation.state.value = it.toState()
        }.launchIn(scope)
}

package com.calmevo.video_sdk.chat.conversation.model

import kotlinx.coroutines.flow.StateFlow

/**
 * A chat message as the conversation shows it.
 */
sealed class Message {
    abstract val id: String
    abstract val text: String
    abstract val time: String

    /**
     * A message written by another participant, [userId].
     */
    data class OtherMessage(
        val userId: String,
        override val id: String,
        override val text: String,
        override val time: String
    ) : Message()

    /**
     * A message written by the local user, with its delivery state.
     */
    data class MyMessage(
        override val id: String,
        override val text: String,
        override val time: String,
        val state: StateFlow<State>
    ) : Message()

    /**
     * Delivery state of the local user's message.
     */
    sealed class State {
        object Sending : State()
        object Sent : State()
        object Received : State()
        object Read : State()
    }
}

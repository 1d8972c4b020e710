package com.calmevo.video.conversation

import kotlinx.coroutines.flow.StateFlow
import java.util.Date

/**
 * A message object
 */
interface Message {

    /**
     * The id of the message
     */
    val id: String

    /**
     * The creation date of the message
     */
    val creationDate: Date

    /**
     * The content of the message
     */
    val content: Content

    /**
     * The state of the message
     */
    val state: StateFlow<State>

    /**
     * The creator of the message
     */
    val creator: ChatParticipant

    /**
     * The content of the message
     */
    sealed class Content {

        /**
         * A Text message
         *
         * @property message message
         */
        data class Text(val message: String): Content()
    }

    /**
     * The state of the message
     */
    sealed class State {

        /**
         * The message has being created
         */
        data object Created: State()

        /**
         * The message has being sent
         */
        data object Sending: State()

        /**
         * The message has been registered in the vcs
         */
        data object Sent: State()

        /**
         * The message has been received
         */
        data object Received: State()

        /**
         * The message has been read
         */
        data object Read: State()
    }
}

package com.calmevo.video.conversation

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A chat object
 */
interface Chat {

    /**
     * The id of chat
     */
    val id: String

    /**
     * The messages of the chat
     */
    val messages: SharedFlow<Messages>

    /**
     * The unread messages in the chat
     */
    val unreadMessagesCount: SharedFlow<Int>

    /**
     * The state of the chat
     */
    val state: StateFlow<State>

    /**
     * The participants of the chat
     */
    val participants: StateFlow<ChatParticipants>

    /**
     * Add the [content] to the chat
     */
    fun add(content: Message.Content): Result<Message>

    /**
     * Fetch [count] messages from the chat
     */
    suspend fun fetch(count: Int): Result<Messages>

    /**
     * The possible states of a chat
     */
    sealed class State {

        /**
         * The chat is active
         */
        object Active: State()

        /**
         * The chat has been closed for the given [reason]
         */
        sealed class Closed(open val reason: String): State() {

            /**
             * This companion makes the bare name Closed usable as a value meaning a generic
             * closure with the default reason.
             */
            companion object : Closed("The chat has been closed")

            /**
             * @suppress
             */
            override fun toString(): String {
                return "Closed: $reason"
            }

            /**
             * The chat has been closed because of an error
             */
            sealed class Error(reason: String) : Closed(reason) {

                /**
                 * This companion makes the bare name Closed.Error usable as a value with a default
                 * reason. Because it extends Error and Closed, any `is Closed` check also matches
                 * it.
                 */
                companion object : Error("An error has occurred")

                /**
                 * Some of the participants provided don't exist
                 */
                object InvalidParticipants: Error("Some of the participants provided don't exist.")

                /**
                 * @suppress
                 */
                override fun toString(): String {
                    /**
                     * Errors print as "Error: <reason>" rather than the "Closed: <reason>" form.
                     */
                    return "Error: $reason"
                }
            }
        }

        /**
         * @suppress
         */
        override fun toString(): String {
            // Active prints as "Active". Closed and its subclasses replace this with their reason
            // text.
            return this.javaClass.simpleName
        }
    }
}

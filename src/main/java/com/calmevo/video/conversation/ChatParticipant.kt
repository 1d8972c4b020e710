package com.calmevo.video.conversation

import com.calmevo.video.Participant
import kotlinx.coroutines.flow.StateFlow
import java.util.Date

/**
 * The participant of the chat over the network
 */
interface ChatParticipant: Participant {

    /**
     * Events emitted by the chat participant
     */
    val events: StateFlow<Event>

    /**
     * Chat participant state
     */
    override val state: StateFlow<State>

    /**
     * The local chat participant
     */
    interface Me : ChatParticipant {

        /**
         * Notify the other participants that this participant is typing
         */
        fun typing()
    }

    /**
     * The events the participant uses to communicate to the other participants in the chat
     */
    sealed class Event {

        /**
         * Typing event
         */
        sealed class Typing : Event() {

            /**
             * The chat participant is typing
             */
            data object Started: Typing()

            /**
             * The chat participant stopped typing
             */
            data object Idle: Typing()
        }
    }

    /**
     * The possible states of a chat participant
     */
    sealed class State : Participant.State {

        /**
         * The participant has been invited to join the chat
         */
        data object Invited : State()

        /**
         * The participant has joined the chat
         */
        sealed class Joined: State() {

            /**
             * The participant is online
             */
            data object Online : Joined()

            /**
             * The user is offline
             */
            data class Offline internal constructor(val lastLogin: LastLogin) : Joined() {

                /**
                 * The last time the user was online
                 */
                sealed class LastLogin {

                    /**
                     *  The user was never online
                     */
                    data object Never : LastLogin()

                    /**
                     * The user was online in the [date]
                     */
                    data class At internal constructor(val date: Date) : LastLogin()
                }
            }
        }
    }
}

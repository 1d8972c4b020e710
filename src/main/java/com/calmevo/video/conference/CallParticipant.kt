package com.calmevo.video.conference

import com.calmevo.video.Participant
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Participant of the conference per given call
 */
interface CallParticipant : Participant {
    /**
     * Flow of the participant's streams
     */
    val streams: StateFlow<List<Stream>>

    /**
     * Flow of the participant's state
     */
    override val state: StateFlow<State>

    /**
     * The private constructor keeps the states closed to InCall, NotInCall, Ringing and
     * Connecting. Ringing and Connecting also match an is NotInCall check.
     */
    sealed class State private constructor() : Participant.State {

        /**
         * InCall participant state
         */
        sealed class InCall private constructor() : State() {
            /**
             * The companion is itself an InCall instance, so the bare name State.InCall can be
             * used as a state value.
             */
            companion object : InCall() {
                override fun toString(): String = "InCall"
            }
        }

        /**
         * NotInCall participant state
         */
        sealed class NotInCall private constructor() : State() {
            companion object : NotInCall() {
                override fun toString(): String = "NotInCall"
            }

            /**
             * Ringing participant state
             */
            object Ringing : NotInCall()

            /**
             * Connecting participant state
             */
            object Connecting : NotInCall()
        }

        // Ringing and Connecting print their class name; the companions override this, since their
        // simple name is Companion.
        override fun toString(): String = this::class.simpleName!!
    }

    /**
     * Me is a participant of the conference that represents the local user
     */
    interface Me : CallParticipant {

        /**
         * Feedback data class
         * @property satisfactionLevel the satisfaction level of the feedback
         * @property message the message of the feedback
         */
        data class Feedback(
            val satisfactionLevel: Int,
            val message: String? = null
        )

        /**
         * Flow of the me's streams
         */
        override val streams: StateFlow<List<Stream.Mutable>>

        /**
         * Flow of the feedback of the local user
         */
        val feedback: MutableStateFlow<Feedback?>

        /**
         * add a new stream
         */
        fun addStream(id: String): Stream.Mutable

        /**
         * remove a stream
         * @return true if the stream has been removed
         */
        fun removeStream(stream: Stream.Mutable): Boolean

    }
}

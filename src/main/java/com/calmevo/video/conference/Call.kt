package com.calmevo.video.conference

import android.os.Parcelable
import com.calmevo.video.sharedfolder.SharedFolder
import com.calmevo.video.whiteboard.Whiteboard
import java.util.Date
import kotlinx.parcelize.Parcelize
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A call representation
 */
interface Call {

    /**
     * Only the factories below build this, so audio is always Enabled and video decides the kind:
     * null means audio only, Disabled means video can be added later, Enabled means audio and
     * video.
     */
    @Parcelize
    class PreferredType private constructor (
        val video: Video? = null,
        val audio: Audio? = Audio.Enabled
    ) : Parcelable {

        companion object {

            /**
             * Gives video = null and audio = Enabled, so hasVideo() is false.
             */
            fun audioOnly() = PreferredType()

            /**
             * Video is present but off, so hasVideo() is true while isVideoEnabled() is false.
             */
            fun audioUpgradable() = PreferredType(video = Video.Disabled)

            fun audioVideo() = PreferredType(video = Video.Enabled)

        }

        /**
         * Equal when both video and audio match, so two audioVideo() results are equal even as
         * separate instances.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PreferredType) return false

            if (video != other.video) return false
            if (audio != other.audio) return false

            return true
        }

        /**
         * Kept in step with equals: a null field adds 0, and 31 mixes in audio, so equal values
         * always hash alike.
         */
        override fun hashCode(): Int {
            var result = video?.hashCode() ?: 0
            result = 31 * result + (audio?.hashCode() ?: 0)
            return result
        }

        /**
         * Check if audio is enabled
         * @return true if audio is enabled
         */
        fun isAudioEnabled() = audio is Audio.Enabled

        /**
         * Check if video is enabled
         * @return true if video is enabled
         */
        fun isVideoEnabled() = video is Video.Enabled

        /**
         * Check if audio is present
         * @return true if audio is present else false
         */
        fun hasAudio() = audio != null

        /**
         * Check if video is present
         * @return true if video is present else false
         */
        fun hasVideo() = video != null

        /**
         * This reports only whether audio and video are present, not whether they are enabled, so
         * audioUpgradable() and audioVideo() print the same text.
         */
        override fun toString(): String {
            return "Preferred type with audio: ${audio != null} and with video: ${video != null}"
        }
    }

    sealed class Video : Parcelable {
        @Parcelize
        object Enabled : Video()

        @Parcelize
        object Disabled : Video()
    }

    sealed class Audio : Parcelable {
        @Parcelize
        object Enabled : Audio()

        @Parcelize
        object Disabled : Audio()
    }

    /**
     * The call id
     */
    val id: String

    /**
     * The call server id
     */
    val serverId: SharedFlow<String>

    /**
     * The call preferred type
     */
    val preferredType: StateFlow<PreferredType>

    /**
     * The call state
     */
    val state: StateFlow<State>

    /**
     * The creation date of the call
     */
    val creationDate: Date?

    /**
     * The call participants
     */
    val participants: StateFlow<CallParticipants>

    /**
     * API for enabling effects
     */
    val effects: Effects

    /**
     * API for configure audio/video input
     */
    val inputs: Inputs

    /**
     * The call SharedFolder
     */
    val sharedFolder: SharedFolder

    /**
     * The call Time
     */
    val time: Time

    /**
     * The call Recording
     */
    val recording: StateFlow<Recording>

    /**
     * The call Whiteboard
     */
    val whiteboard: Whiteboard

    /**
     * Start the call
     */
    fun connect()

    /**
     * End the call
     */
    fun end()

    /**
     * Time object that contains time information
     */
    interface Time {

        /**
         * Elapsed time of the call broadcast
         */
        val elapsed: StateFlow<Long>

        /**
         * Max call duration time constraint, if present
         */
        val maxDuration: StateFlow<Long?>

        /**
         * Call time left before auto termination
         */
        val remaining: StateFlow<Long?>
    }

    /**
     * Recording object that contains information about the current recording
     */
    interface Recording {

        /**
         * Type of recording
         */
        val type: Type

        /**
         * State of the recording
         */
        val state: StateFlow<State>

        /**
         * Type of the recording
         */
        sealed class Type {

            /**
             * Defines that the call recording is never available
             */
            object Never : Type()

            /**
             * Defines that the call recording starts on connect
             */
            object OnConnect : Type()

            /**
             * Defines that the call recording is started on demand
             */
            object OnDemand : Type()
        }

        /**
         * State of the recording
         */
        sealed class State {

            /**
             * Defines that the call recording is started
             */
            object Started : State()

            /**
             * Defines that the call recording is stopped
             */
            sealed class Stopped : State() {

                /**
                 * Defines that the call recording is stopped successfully
                 */
                companion object : Stopped() {
                    /**
                     * The companion stands for a stop without error, used as plain Stopped;
                     * without this the inherited simpleName would print "Companion".
                     */
                    override fun toString(): String {
                        return "Stopped"
                    }
                }

                /**
                 * Defines that the recording is stopped with an error
                 * @property reason The technical reason why the recording is stopped with error
                 */
                sealed class Error(open val reason: String) : Stopped() {

                    /**
                     * Error reported by the server
                     * @property reason: Technical reason received from the server
                     */
                    data class Server(override val reason: String) : Error(reason)

                    /**
                     * Default error used as plain Stopped.Error, with a fixed reason and no server
                     * detail.
                     */
                    companion object : Error("Recording Failed.")

                    /**
                     * Server is a data class and does not override this itself, so Kotlin
                     * generates its own toString for it and this text is not used there.
                     */
                    override fun toString(): String = "Error: $reason"
                }
            }

            /**
             * Prints the object's class name, for example "Started"; companion objects override
             * this to avoid "Companion".
             */
            override fun toString(): String = this::class.java.simpleName
        }

        /**
         * Shortcuts to the Type objects: disabled() is Never, automatic() is OnConnect, manual()
         * is OnDemand.
         */
        companion object {

            /**
             * Defines the disabled call recording behaviour
             */
            fun disabled() = Type.Never

            /**
             * Defines the automatic call recording behaviour
             */
            fun automatic() = Type.OnConnect

            /**
             * Defines the manual call recording behaviour
             */
            fun manual() = Type.OnDemand
        }
    }

    /**
     * Link call API
     */
    interface Link : Call {

        /**
         * Link call URL
         */
        val url: String
    }

    /**
     * State the state of the call
     */
    sealed class State {

        /**
         * The call is going to start
         */
        object Connecting : State()

        /**
         * The call is started
         */
        object Connected : State()

        /**
         * The call is in process of reconnection
         */
        object Reconnecting : State()

        /**
         * The call is disconnected
         */
        sealed class Disconnected : State() {

            /**
             * The companion stands for a disconnect with no more detail, used as plain
             * Disconnected; the override keeps its text from being "Companion".
             */
            companion object : Disconnected() {
                override fun toString(): String {
                    return "Disconnected"
                }
            }

            /**
             * The reason is open so that data subclasses can redeclare it as their own constructor
             * property with a default.
             */
            sealed class Ended(open val reason: String) : Disconnected() {

                /**
                 * Generic end with no specific cause, used as plain Ended.
                 */
                companion object : Ended("The call has ended")

                /**
                 * The call has timed out
                 */
                object Timeout : Ended("The call has timed out")

                /**
                 * The call is disconnected because it has been hung up
                 */
                data class HungUp(override val reason: String = "The call has been hung up") : Ended(reason)

                /**
                 * The call is disconnected because it has been declined
                 */
                object Declined : Ended("The call has been declined")

                /**
                 * The call response is "line busy"
                 */
                object LineBusy : Ended("The line is busy")

                /**
                 * The current user has been kicked out from the call
                 * @property userId The userID who has kicked out the current user
                 */
                data class Kicked(val userId: String) : Ended("$userId has removed you from the call")

                /**
                 * The call has been answered on another device
                 */
                object AnsweredOnAnotherDevice : Ended("The call has been answered on another device")

                /**
                 * Error that occurs while the call is going on
                 */
                sealed class Error(reason: String) : Ended(reason) {

                    /**
                     * Generic error used as plain Error when no reason is given.
                     */
                    companion object : Error("An error has occurred")

                    /**
                     * Error reported by the server
                     * @property reason Technical reason received from the server
                     */
                    data class Server(override val reason: String = "Server error") : Error(reason) {
                        /**
                         * An explicit override is needed, or the data class would generate its own
                         * toString and replace "Error: reason".
                         */
                        override fun toString(): String = super.toString()
                    }

                    /**
                     * Unknown error
                     * @property reason Technical reason
                     */
                    data class Unknown(override val reason: String = "Unknown error") : Error(reason) {
                        override fun toString(): String = super.toString()
                    }

                    /**
                     * This replaces the Ended text, so every error prints "Error: reason" rather
                     * than "Ended: reason".
                     */
                    override fun toString(): String {
                        return "Error: $reason"
                    }
                }

                override fun toString(): String {
                    return "Ended: $reason"
                }
            }
        }

        /*
         * The call is going to be disconnected
         */
        object Disconnecting : State()

        /**
         * Objects print their class name, for example "Connecting"; companions and Ended types
         * override this.
         */
        override fun toString(): String = this::class.java.simpleName
    }
}

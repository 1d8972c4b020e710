package com.privator.communication_center.call

import com.privator.communication_center.call.participant.CallParticipants
import kotlinx.serialization.Serializable
import kotlinx.coroutines.flow.SharedFlow

/**
 * Methods that return Call return the call itself, so sending events and adding or removing
 * observers can be chained. The HungUp and Error constructors are internal, so code outside this
 * module cannot build those end reasons. Outside code calls end() either with its default HungUp,
 * whose description is "hangup", or with an instance it already holds. Most Interrupted cases are
 * internal as well, so outside code cannot name them and can only match them as Interrupted.
 * Rating applies no range check: satisfactionLevel defaults to 5, feedback defaults to an empty
 * string, and any Int is accepted.
 */
interface Call {
    /**
     * Call callID
     */
    val callID: String

    /**
     * Host token
     */
    val hostToken: String?

    /**
     * Remote ID
     */
    val remoteID: SharedFlow<String>

    /**
     * Call direction (incoming/outgoing)
     */
    val direction: Direction

    /**
     * Call status
     */
    val status: Status

    /**
     * Call end reason
     */
    val endReason: EndReason?

    /**
     * State of recording feature
     */
    val recordingState: RecordingState

    /**
     * Call options
     */
    val options: CallOptions?

    /**
     * Whether the call is upgraded or not
     */
    val isUpgraded: Boolean

    /**
     * Call participants
     */
    val participants: CallParticipants

    /**
     * Send a custom event to other call participants
     * @param customEvent the event to send
     * @param callback returns a boolean indicating if the event has been sent or not
     * @param errorCallback onError callback returns a [Throwable] with the error explanation
     */
    fun sendCustomEvent(
        customEvent: CustomEvent,
        callback: ((Boolean) -> Unit)? = null,
        errorCallback: ((CustomEvent, Throwable) -> Unit)? = null
    ): Call

    /**
     * Add [OnCustomEventObserver]
     * @param observer the [OnCustomEventObserver] to add
     */
    fun addCustomEventObserver(observer: OnCustomEventObserver): Call

    /**
     * Remove [OnCustomEventObserver]
     * @param observer the [OnCustomEventObserver] to remove
     */
    fun removeCustomEventObserver(observer: OnCustomEventObserver): Call

    /**
     * Add [OnCallEventObserver]
     * @param observer the [OnCallEventObserver] to add
     */
    fun addEventObserver(observer: OnCallEventObserver): Call

    /**
     * Remove [OnCallEventObserver]
     * @param observer the [OnCallEventObserver] to remove
     */
    fun removeEventObserver(observer: OnCallEventObserver): Call

    /**
     * Upgrade a [CallType.AUDIO_UPGRADABLE] call to a [CallType.AUDIO_VIDEO] call
     *
     * Only available for [CallType.AUDIO_UPGRADABLE] calls
     * does nothing for [CallType.AUDIO_VIDEO] calls
     */
    fun upgradeCallType()

    /**
     * Request to end the ongoing call
     * @param reason the optional call end reason
     * @param callback the optional callback
     */
    fun end(reason: EndReason.HungUp = EndReason.HungUp(), callback: (() -> Unit)? = null)

    /**
     * Rate the call
     */
    fun rate(rating: Rating)

    /**
     * The call status
     */
    enum class Status {

        /**
         * The call has been created but not started
         */
        IDLE,

        /**
         * The call is dialing: It is a outgoing call and we're waiting for the callee to answer
         */
        DIALING,

        /**
         * The call is ringing, waiting for the user to pick up
         */
        RINGING,

        /**
         * The call is in a connecting phase
         */
        ANSWERING,

        /**
         * The call has been answered
         * it is a temporary state where a flaky connection can be experienced
         */
        ANSWERED,

        /**
         * The call is ending: we're closing peer-to-peer connection
         */
        ENDING,

        /**
         * The call is connecting: you can receive ringing information etc.. but you have still contact with the Voice command
         */
        CONNECTING,

        /**
         * The call has open a peer-to-peer connection: you have video and audio media
         */
        CONNECTED,

        /**
         * The call has been ended
         */
        ENDED,

        /**
         * The call has failed for some reasons
         */
        FAILED
    }

    /**
     * The call direction
     */
    enum class Direction {
        /**
         * The incoming call direction
         */
        INCOMING,

        /**
         * The outgoing call direction
         */
        OUTGOING
    }

    /**
     * The call end reason
     */
    sealed class EndReason {
        /**
         * The call has been ended:
         * - the recipient has declined
         * - the caller hangup or did a missed call
         * - the recipient after accepted cancel it
         * @param description the end reason
         */
        data class HungUp internal constructor(val description: String = "hangup") : EndReason()

        /**
         * The call has been interrupted:
         * - some failures occurred while setup was taking place
         * - force disconnected
         * - some temporary internet connection issues occurred
         */
        sealed class Interrupted : EndReason() {

            /**
             * Interrupted because of some failures occurred
             * @param description the abort reason
             */
            data class Error internal constructor(val description: String) : Interrupted()

            /**
             * Interrupted because of a forced disconnection via call control
             */
            internal object ForceDisconnected : Interrupted()

            /**
             * Interrupted because of some temporary internet connection issues
             */
            internal object UserDisconnected : Interrupted()

            /*
             * Interrupted because of call timeout
             */
            internal object NoAnswer : Interrupted()

            /**
             * Interrupted because the current user did not respond to a ringing call
             */
            internal object Timeout : Interrupted()

            /**
             * Interrupted because the current user answered from another device
             */
            internal object AnsweredOnAnotherDevice : Interrupted()

            /**
             * Interrupted because the current user declined a call
             */
            internal object Declined : Interrupted()

            /**
             * Interrupted if the current user has been kicked
             * @param userAlias the alias of the user who kicked the current user
             */
            internal data class Kicked(val userAlias: String) : Interrupted()

            /**
             * This companion object extends Interrupted, so the bare name Interrupted used as a
             * value is itself an Interrupted end reason, distinct from every named case above.
             * Unlike most of its siblings it is public, so it is an Interrupted value that code
             * outside the module can refer to.
             */
            companion object : Interrupted()
        }
    }

    /**
     * Recording feature states
     */
    @Serializable
    enum class RecordingState {
        /**
         * Recording has started
         */
        STARTED,

        /**
         * Recording has stopped
         */
        STOPPED
    }

    /**
     * Call Rating
     */
    data class Rating(
        val satisfactionLevel: Int = 5,
        val feedback: String = ""
    )
}

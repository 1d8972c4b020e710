/*
 * Holds one conference's connection state, its current call and the list of calls created in it.
 * Both create methods validate their input and refuse while the latest call has not ended. They
 * move a disconnected conference to Connecting, then build a call with its own participant, input
 * and preference flows. Each new call is prepended to the history and emitted on the call flow.
 * connect and disconnect only move the state flow through Connecting and Disconnecting, and
 * disconnect can also clear the history.
 */
package com.calmevo.video.conference.internal

import com.calmevo.video.State
import com.calmevo.video.User
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Conference
import com.calmevo.video.utils.extensions.isWebUrl
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Conference holding the current call and the call history.
 *
 * @property connectedUser the currently connected user
 */
internal data class CollaborationConference(val connectedUser: StateFlow<User?>) : Conference {

    /**
     * Replays the latest call to new collectors. With one extra buffer slot and DROP_OLDEST,
     * tryEmit does not suspend or fail. The last entry of the replay cache is what both create
     * methods check for an ongoing call.
     */
    override val call: MutableSharedFlow<PhoneCall> =
        MutableSharedFlow(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override val state: MutableSharedStateFlow<State> = MutableSharedStateFlow(State.Disconnected)

    /**
     * Holds the newest call first, because each create prepends to it.
     */
    override val callHistory: MutableSharedStateFlow<List<PhoneCall>> = MutableSharedStateFlow(emptyList())

    /**
     * Repeated calls while Connecting or Connected are ignored; otherwise only the state flow
     * changes here.
     */
    internal fun connect() {
        if (state.value is State.Connected ||
            state.value is State.Connecting)
            return

        logger?.info(8192, message = "Request connect conference...")
        state.value = State.Connecting
        logger?.debug(8192, message = "Request connect conference, update state=${state.value}")
    }

    override fun create(url: String): Result<PhoneCall> {
        logger?.info(8192, message = "Create call from url...")
        // An earlier call blocks creation until its state is Disconnected.Ended; before any call
        // has been emitted the replay cache is empty and creation goes on.
        if(call.replayCache.isNotEmpty() && call.replayCache.lastOrNull()?.state?.value !is Call.State.Disconnected.Ended) {
            logger?.error(8192, message = "Create call failed, another call is ongoing")
            return Result.failure(IllegalStateException("You can't create a call. Please end the current call first."))
        }
        if (!url.isWebUrl) {
            logger?.error(8192, message = "Create call failed, invalid url has been provided")
            return Result.failure(IllegalArgumentException("You can't create a call with provided url=$url. Please invoke the create with a valid parameter."))
        }

        val user = connectedUser.value
        if (url.isEmpty()) {
            logger?.error(8192, message = "Failed to create call with empty url = $url")
            return Result.failure(IllegalArgumentException("You can't create a call with invalid url=$url."))
        }
        // Connection is only requested, not awaited, so the call can be returned while the
        // conference is still Connecting.
        if (state.value is State.Disconnected) {
            logger?.verbose(8192, message = "Waiting for SDK to be connected...")
            connect()
        }

        // Calls created from a url always start audio-only, while the user-based create takes its
        // preference from the options.
        val preferredCallType = MutableStateFlow(Call.PreferredType.audioOnly())
        // A null user is allowed; the call is then built without a local participant.
        val meParticipant = user?.userId?.let { BaseCallParticipant.MeParticipant(it) }
        val participants = MutableStateFlow(PhoneCallParticipants(meParticipant))

        logger?.debug(8192, message = "Create call from url = $url")
        val inputs = ConferenceInputs(preferredCallType, participants)
        return PhoneCall.LinkPhoneCall(
            url = url,
            callParticipants = participants,
            callInputs = inputs,
            callPreferredType = preferredCallType
        ).also {
            logger?.info(8192, message = "Create call from url, update callHistory and add new call to conference")
            // Calls stay in the history after they end; only disconnect with clearData empties it.
            callHistory.value = listOf(it) + callHistory.value
            call.tryEmit(it)
            logger?.debug(8192, message = "Create call from url, callHistory = ${callHistory.value}, call =$it")
        }.let { Result.success(it) }
    }

    /**
     * Checks run in this order: ongoing call, empty list, blank id, then calling oneself, and the
     * first one that fails decides the returned failure. For example, ["a", " "] fails on the
     * blank check.
     */
    override fun create(
        userIDs: List<String>,
        callback: ((Conference.CreationOptions) -> Unit)?
    ): Result<PhoneCall> {
        logger?.info(8192, message = "Create call with users...")
        if(call.replayCache.isNotEmpty() && call.replayCache.lastOrNull()?.state?.value !is Call.State.Disconnected.Ended) {
            logger?.error(8192, message = "Create call failed, another call is ongoing")
            return Result.failure(IllegalStateException("You can't create a call. Please end the current call first."))
        }
        if (userIDs.isEmpty()) {
            logger?.error(8192, message = "Create call failed, no users provided")
            return Result.failure(IllegalArgumentException("You can't create a call without users."))
        }
        if (userIDs.any { it.isBlank() }) {
            logger?.error(8192, message = "Create call failed, one of the userIds provided is blank")
            return Result.failure(IllegalArgumentException("You can't create a call one of the userIds provided is blank."))
        }
        val user = connectedUser.value
        // This check is skipped when no user is connected or the user has no id, so a call to
        // oneself cannot be detected then.
        if (user?.userId != null && userIDs.any { it == connectedUser.value!!.userId }) {
            logger?.error(8192, message = "Create call failed, you can't call yourself")
            return Result.failure(IllegalArgumentException("You can't create a call with yourself."))
        }
        if (state.value is State.Disconnected)
            connect()

        val options = Conference.CreationOptions()
        // The callback can set the max duration, recording type and preferred type before they are
        // read below; without a callback the CreationOptions defaults apply.
        callback?.invoke(options)
        logger?.debug(8192, message = "Create call, users=$userIDs options=$options")

        val myParticipant = connectedUser.value?.let { BaseCallParticipant.MeParticipant(it.userId, true) }
        val otherParticipants = userIDs.map { BaseCallParticipant.RemoteParticipant(it) }
        val participants = MutableStateFlow(PhoneCallParticipants(myParticipant, otherParticipants))
        // Both timing flows start at options.maxDuration, which may be null; the conference timer
        // treats a null maximum as no limit.
        val callTimes = PhoneCall.CallTimes(MutableStateFlow(options.maxDuration), MutableStateFlow(options.maxDuration))
        // Any recording type other than OnConnect or OnDemand maps to never recording.
        val recording =
            when (options.recordingType) {
                is Call.Recording.Type.OnConnect -> PhoneCall.BaseRecording.OnConnectRecording
                is Call.Recording.Type.OnDemand -> PhoneCall.BaseRecording.OnDemandRecording
                else -> PhoneCall.BaseRecording.NeverRecording
            }
        val preferredType = MutableStateFlow(options.preferredType)
        val recordingFlow = MutableStateFlow<Call.Recording>(recording)
        val inputs = ConferenceInputs(preferredType, participants)

        return PhoneCall.DirectPhoneCall(
            callParticipants = participants,
            callInputs = inputs,
            callPreferredType = preferredType,
            callRecording = recordingFlow,
            callTime = callTimes
        ).also {
            logger?.info(8192, message = "Create call, update callHistory and add new call to conference")
            callHistory.value = listOf(it) + callHistory.value
            call.tryEmit(it)
            logger?.debug(8192, message = "Create call, callHistory = ${callHistory.value}, call =$it")
        }.let { Result.success(it) }
    }

    /**
     * Ignored when already Disconnected or Disconnecting. The state is left at Disconnecting here,
     * and the current call on the call flow is not touched.
     */
    internal fun disconnect(clearData: Boolean) {
        if (state.value is State.Disconnected ||
            state.value is State.Disconnecting
        )
            return

        logger?.info(8192, message = "Disconnecting conference...")
        state.value = State.Disconnecting

        // Clearing the history does not touch the call flow's replay cache, so a current call that
        // has not ended still blocks create.
        if (clearData) {
            logger?.info(8192, message = "ClearSavedData conference...")
            callHistory.value = emptyList()
        }

        logger?.debug(8192, message = "Disconnecting conference, update state=${state.value}")
    }

    internal companion object
}

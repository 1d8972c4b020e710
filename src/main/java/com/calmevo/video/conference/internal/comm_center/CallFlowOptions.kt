/*
 * Mirrors calls from the communication-center client into the conference's PhoneCall model and
 * keeps the two in step. syncCallsWithConference registers one observer object for call creation,
 * incoming calls and per-call events. Each callback finds the matching PhoneCall in
 * conference.callHistory by call id, then updates that call's state, recording, preferred type,
 * participants or server id. When a call starts, the observer binds per-call handlers and joins
 * the room. The private converters turn library enums and exceptions into Call states, and the
 * conference helpers at the end also look up calls by id, doing nothing when the id is unknown.
 */
package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.CallCreationLineBusyException
import com.privator.communication_center.call.CallException
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.CallUpgradeException
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call.OnCallEventObserver
import com.privator.communication_center.call.Recording
import com.privator.communication_center.call.Call as CommCenterCall
import com.privator.communication_center.call.Call.EndReason
import com.privator.communication_center.call.Call.RecordingState
import com.privator.communication_center.call_client.CallClientInstance
import com.privator.communication_center.call_client.OnIncomingCallObserver
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.configuration.map
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.internal.ConferenceInputs
import com.calmevo.video.conference.internal.CollaborationConference
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.conference.internal.BaseCallParticipant
import com.calmevo.video.conference.internal.comm_center.call.addIdentityVerificationHandler
import com.calmevo.video.conference.internal.comm_center.call.addMuteEventHandler
import com.calmevo.video.conference.internal.comm_center.call.syncCalls
import com.calmevo.video.conference.internal.comm_center.call.addPointerEventHandler
import com.calmevo.video.conference.internal.comm_center.call.submitFeedbackRating
import com.calmevo.video.conference.internal.comm_center.call.bindLegacyUpgradeFlow
import com.calmevo.video.conference.internal.core_av.room.syncCallState
import com.calmevo.video.conference.internal.core_av.room.syncStreams
import com.calmevo.video.contacts.CollaborationCameraRestriction
import com.calmevo.video.sharedfolder.internal.syncFiles
import com.calmevo.video.utils.extensions.childScope
import com.calmevo.video.utils.logger.logger
import com.calmevo.video.whiteboard.internal.bind
import com.calmevo.video_core_av.room.Room
import com.calmevo.video_core_av.room.RoomToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The when has no else branch, so a new RecordingState constant fails compilation here instead of
 * silently mapping to a default.
 */
private fun RecordingState.toRecordingState(): Call.Recording.State = when (this) {
    RecordingState.STARTED -> Call.Recording.State.Started
    RecordingState.STOPPED -> Call.Recording.State.Stopped
}

/**
 * Null options, a null recording setting or any other value all fall back to NeverRecording.
 */
private fun CommCenterCall.toRecording(): PhoneCall.BaseRecording = when (options?.recording) {
    Recording.ON_CONNECT -> PhoneCall.BaseRecording.OnConnectRecording
    Recording.ON_DEMAND -> PhoneCall.BaseRecording.OnDemandRecording
    else -> PhoneCall.BaseRecording.NeverRecording
}

/**
 * Builds the model for an incoming call, passing the same preferredType and participantsState
 * flows to ConferenceInputs and to the call. A change made through either one is therefore seen by
 * both. Duration example: 300 gives maxDuration 300L, while 0 or a missing option gives null.
 */
private fun CommCenterCall.toPhoneCall(userId: String): PhoneCall {
    // A non positive duration means the call has no duration limit
    val time = PhoneCall.CallTimes(maxDuration = MutableStateFlow(options?.duration?.toLong()?.takeIf { it > 0 }))
    val recording = MutableStateFlow<Call.Recording>(toRecording())
    val preferredType = MutableStateFlow(toPreferredType())
    val participantsState = MutableStateFlow(participants.toParticipantsState(userId))
    return PhoneCall.DirectPhoneCall(
        id = callID,
        callParticipants = participantsState,
        callInputs = ConferenceInputs(preferredType, participantsState),
        callPreferredType = preferredType,
        callRecording = recording,
        callTime = time
    )
}

/**
 * Only the two audio types are mapped explicitly; null options or any other type give audio-video.
 */
private fun CommCenterCall.toPreferredType(): Call.PreferredType {
    return when (options?.callType) {
        CallType.AUDIO_ONLY -> Call.PreferredType.audioOnly()
        CallType.AUDIO_UPGRADABLE -> Call.PreferredType.audioUpgradable()
        else -> Call.PreferredType.audioVideo()
    }
}

/**
 * Only the line-busy subtype gets its own state; every other creation failure becomes a server
 * error carrying the exception message or the fallback text.
 */
private fun CallCreationException.toDisconnectedState(): Call.State.Disconnected = if (this is CallCreationLineBusyException) {
    Call.State.Disconnected.Ended.LineBusy
} else {
    Call.State.Disconnected.Ended.Error.Server(message ?: "Unable to create call.")
}

/**
 * Declined, AnsweredOnAnotherDevice and Timeout are matched by equality, while HungUp, Error and
 * Kicked are matched by type so that their description or userAlias can be carried over. Any
 * reason not listed ends as the plain Ended state.
 */
private fun EndReason.toDisconnectedState(): Call.State.Disconnected {
    val hungUpReason: Call.State.Disconnected = when {
        this == EndReason.Interrupted.Declined -> Call.State.Disconnected.Ended.Declined
        this is EndReason.HungUp -> Call.State.Disconnected.Ended.HungUp(description)
        this is EndReason.Interrupted.Error -> Call.State.Disconnected.Ended.Error
        this is EndReason.Interrupted.Kicked -> Call.State.Disconnected.Ended.Kicked(userAlias)
        this == EndReason.Interrupted.AnsweredOnAnotherDevice -> Call.State.Disconnected.Ended.AnsweredOnAnotherDevice
        this == EndReason.Interrupted.Timeout -> Call.State.Disconnected.Ended.Timeout
        else -> Call.State.Disconnected.Ended
    }
    return hungUpReason
}

/**
 * The observer goes into callCreationObservers and onto the client's incoming-call observers;
 * event observation is added per call later. All callbacks share the given scope and
 * configuration.
 */
internal fun CallClientInstance.syncCallsWithConference(
    conference: CollaborationConference,
    callCreationObservers: CallCreationObserverCollection,
    configuration: Configuration,
    scope: CoroutineScope
) {
    logger?.info(16384, message = "Sync calls of Conference with communication center...")
    // A single object serves every call, so the isStarted flag is shared across all calls it
    // observes, not kept per call.
    val observer = object : OnCallCreationObserver, OnIncomingCallObserver, OnCallEventObserver {
        // Prevents the call resources from being bound more than once per started call
        private var isStarted = false

        // Called for both created and incoming calls, so their start, end, status and recording
        // events reach this object.
        fun observeEvents(call: CommCenterCall) {
            call.addEventObserver(this)
        }

        // The recording object already in callRecording has its state flow updated in place rather
        // than being replaced. Calls with no history entry are ignored.
        override fun onCallRecordingStateChanged(call: CommCenterCall, recordingState: RecordingState) {
            val phoneCall = conference.callHistory.value.firstOrNull { it.id == call.callID } ?: return
            (phoneCall.callRecording.value as PhoneCall.BaseRecording).state.value = recordingState.toRecordingState()
        }

        // The request id is used as the history key, so the entry stored under that id gets the
        // disconnected state; if there is none, updateCallState does nothing.
        override fun onCallCreationError(requestId: String, reason: CallCreationException) {
            logger?.info(16384, message = "On creation call failed with error...")
            logger?.debug(16384, message = "On creation id=$requestId failed with reason=${reason.message}")
            conference.updateCallState(requestId, reason.toDisconnectedState())
        }

        // Clearing the flag lets the next started call bind its handlers.
        override fun onCallEnded(call: CommCenterCall, callEndReason: EndReason) {
            isStarted = false
            logger?.info(16384, message = "On call ended...")
            logger?.debug(16384, message = "On call=$call ended with reason=$callEndReason")
            conference.updateCallState(call.callID, callEndReason.toDisconnectedState())
        }

        override fun onCallError(call: CommCenterCall, reason: CallException) {
            // Upgrade failures return before any change, so the call keeps its state and isStarted
            // stays set.
            if (reason is CallUpgradeException) return
            isStarted = false
            logger?.info(16384, message = "On call failed with error...")
            logger?.debug(16384, message = "On call=$call failed with reason=${reason.message}")
            conference.updateCallState(
                call.callID,
                Call.State.Disconnected.Ended.Error.Server(reason.message ?: "Unable to create call.")
            )
        }

        // A repeated start while the flag is set returns at once. From here the flag is cleared
        // only by onCallEnded or onCallError.
        override fun onCallStarted(call: CommCenterCall, roomToken: RoomToken) {
            if (isStarted) return
            isStarted = true
            logger?.info(16384, message = "On call started...")
            logger?.debug(16384, message = "On call=$call started...")
            // Reads the client's connected user; onIncomingCall reads the conference's instead.
            val connectedUser = this@syncCallsWithConference.connectedUser.value
            if (connectedUser == null) {
                call.end()
                return
            }
            // With no history entry, the flag is set but no handlers are bound and the room is not
            // joined.
            val phoneCall = conference.callHistory.value.firstOrNull { it.id == call.callID } ?: return
            // The upgrade flow cancels the scope it gets once the call ends: a scope of its own keeps the next calls bound.
            call.bindLegacyUpgradeFlow(phoneCall, scope.childScope("upgrade"))
            call.submitFeedbackRating(phoneCall, scope)
            call.addPointerEventHandler(phoneCall, scope)
            call.addIdentityVerificationHandler(phoneCall, scope)
            call.addMuteEventHandler(phoneCall, scope)
            // configuration.map() is called anew for each of the three syncs.
            call.syncCalls(phoneCall, configuration.map(), scope = scope)
            call.bind(phoneCall, configuration.map(), scope = scope)
            call.syncFiles(phoneCall, configuration.map(), scope = scope)
            // The room comes from the registry by token; join() runs last, after every call and
            // room handler is attached.
            val room = Room.Registry.get(roomToken)
            room.syncCallState(phoneCall, scope)
            room.syncStreams(phoneCall, scope)
            room.join()
        }

        override fun onCallCreationSuccess(call: CommCenterCall) {
            logger?.info(16384, message = "On creation call success...")
            logger?.debug(16384, message = "On creation call=$call success")
            // Events are observed before the history lookup, so this call's later callbacks arrive
            // even when no entry matches yet.
            observeEvents(call)
            val phoneCall = conference.callHistory.value.firstOrNull { it.id == call.callID } ?: return
            phoneCall.callRecording.value = call.toRecording()
            // remoteID is a flow; its first value is copied into callServerId inside a coroutine,
            // so the callback itself does not suspend.
            scope.launch { phoneCall.callServerId.emit(call.remoteID.first()) }
            phoneCall.callPreferredType.value = call.toPreferredType()
            // Overwrites the values set when the entry was created with those the server returned.
            phoneCall.syncParticipants(call.participants)
        }

        override fun onCallStatusChanged(call: CommCenterCall, status: CommCenterCall.Status) {
            // Only CONNECTED is handled here; the end of a call arrives through onCallEnded
            // instead.
            if (status != CommCenterCall.Status.CONNECTED) return
            val phoneCall = conference.callHistory.value.firstOrNull { it.id == call.callID } ?: return
            logger?.info(16384, message = "Set phoneCall to connected...")
            logger?.debug(16384, message = "Set phoneCall=$phoneCall to connected")
            phoneCall.state.value = Call.State.Connected
        }

        override fun onIncomingCall(call: IncomingCall) {
            logger?.info(16384, message = "On received incoming call..")
            logger?.debug(16384, message = "On received incoming call=$call")
            observeEvents(call)
            // Without a conference user the call is still observed but never added to history, so
            // its later callbacks find no entry and return.
            val userId = conference.connectedUser.value?.userId ?: return
            val phoneCall = call.toPhoneCall(userId)
            scope.launch { phoneCall.callServerId.emit(call.remoteID.first()) }
            // New calls are prepended; because lookups use firstOrNull, the newest entry wins when
            // ids repeat.
            conference.callHistory.value = listOf(phoneCall) + conference.callHistory.value
            conference.call.tryEmit(phoneCall)
        }

        // Upgrades need no handling here; the upgrade flow is bound in onCallStarted.
        override fun onCallUpgraded() = Unit
    }
    callCreationObservers.add(observer)
    addIncomingCallObserver(observer)
}

// Creates the local participant of the call if it is not there yet
internal fun CollaborationConference.ensureMeParticipant(callId: String, restriction: CollaborationCameraRestriction?) {
    // Unknown call ids are ignored. An existing me participant is kept unchanged, so the
    // restriction only applies when a new one is created.
    val phoneCall = callHistory.value.firstOrNull { it.id == callId } ?: return
    // Requires a connected user: !! throws NullPointerException when there is none.
    val userId = connectedUser.value?.userId!!
    // update retries the lambda if the value changes concurrently, so building me must not have
    // other side effects.
    phoneCall.callParticipants.update { participants ->
        val me = participants.me ?: BaseCallParticipant.MeParticipant(userId, true).apply {
            if (restriction != null) restrictions.camera.value = restriction
        }
        participants.copy(me = me)
    }
}

/**
 * A null state leaves the call unchanged, and unknown ids are ignored.
 */
internal fun CollaborationConference.updateCallState(id: String, state: Call.State?) {
    val phoneCall = callHistory.value.firstOrNull { it.id == id } ?: return
    if (state != null) phoneCall.state.value = state
}

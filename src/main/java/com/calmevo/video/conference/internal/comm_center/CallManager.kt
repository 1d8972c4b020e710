/*
 * Connects a conference's phone calls to the call client. manageConferenceCalls watches the
 * conference state and the state of its current call, and turns those changes into start and end
 * actions. Starting goes through executeCall, which does one of three things: it joins a link
 * call, it answers a ringing incoming call found in callRegistry, or it dials the other
 * participants with options built from the call. Ending goes through terminateCall, which hangs up
 * the registered call, or marks the call ended at once if none is registered. Both collectors run
 * in the given scope and stop when it is cancelled.
 */
package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.Recording
import com.privator.communication_center.call.Call as PrivatorCall
import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.State
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.internal.CollaborationConference
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_networking.connector.Connector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

internal suspend fun CallClientInstance.startCall(call: PhoneCall) {
    executeCall(call)
}

internal fun CallClientInstance.endCall(call: PhoneCall, endedState: Call.State.Disconnected.Ended) {
    terminateCall(call, endedState)
}

private fun CallClientInstance.terminateCall(call: PhoneCall, endedState: Call.State.Disconnected.Ended) {
    // If the call has no registry entry, there is nothing to hang up on the client, so only the
    // local call state is set to the ended state.
    val privatorCall = callRegistry[call.id]
    if (privatorCall == null) {
        logger?.info(16384, message = "Call registry does not contain this call ...")
        logger?.debug(16384, message = "Call registry does not contain this call=$call, registry=$callRegistry")
        call.state.value = endedState
        return
    }

    // The ended state's reason is carried into the HungUp end reason sent to the client.
    val endReason = PrivatorCall.EndReason.HungUp(endedState.reason)
    logger?.info(16384, message = "Execute end of a call...")
    logger?.debug(16384, message = "Execute end of a call=$call with reason=$endReason")
    // While not connected the ended state is applied directly
    if (state.value != Connector.State.Connected) call.state.value = endedState
    privatorCall.end(endReason)
}

internal fun CallClientInstance.manageConferenceCalls(conference: CollaborationConference, scope: CoroutineScope) {
    logger?.info(16384, message = "Execute connection/disconnection calls of Conference in Communication center...")
    // Whenever the conference turns Disconnected, end() is called on each call in its history that
    // is not yet Disconnected.
    conference.state.onEach { state ->
        if (state is State.Disconnected) {
            val activeCalls = conference.callHistory.value.filter { it.state.value !is Call.State.Disconnected }
            activeCalls.forEach { it.end() }
        }
    }.launchIn(scope)

    // flatMapLatest drops the previous call's state collection as soon as a new call is emitted,
    // so only the current call's transitions reach the handler below.
    conference.call
        .flatMapLatest { call -> call.state.map { call to it } }
        .onEach { (call, callState) ->
            when (callState) {
                is Call.State.Connecting -> {
                    // Before the new call starts, any other call still Connecting is hung up, so a
                    // newly connecting call replaces older pending ones.
                    val activeCalls = conference.callHistory.value.filter { it.id != call.id && it.state.value is Call.State.Connecting}
                    activeCalls.forEach { endCall(it, Call.State.Disconnected.Ended.HungUp("A new call is being connected")) }
                    startCall(call)
                }
                is Call.State.Disconnecting -> {
                    endCall(call, state as? Call.State.Disconnected.Ended ?: Call.State.Disconnected.Ended.HungUp())
                    call.callInputs.releaseAll()
                }
                else -> Unit
            }
        }
        .launchIn(scope)
}

private suspend fun CallClientInstance.executeCall(call: PhoneCall) {
    // Link calls are joined by id and url, without a registry lookup or call options.
    if (call is PhoneCall.LinkPhoneCall) {
        logger?.info(16384, message = "Execute join of a call...")
        logger?.debug(16384, message = "Execute join of a call=$call")
        // Wait for the connector to start connecting before joining
        if (state.value is Connector.State.Disconnected.Companion) state.first { it is Connector.State.Connecting }
        join(call.id, call.url)
        return
    }

    // An entry is answered only if it is an IncomingCall that is INCOMING and RINGING. Any other
    // entry, or no entry, falls through to dialing.
    val privatorCall = callRegistry[call.id]
    if (privatorCall is IncomingCall
        && privatorCall.direction == PrivatorCall.Direction.INCOMING
        && privatorCall.status == PrivatorCall.Status.RINGING) {
        logger?.info(16384, message = "Execute answer of an incoming call...")
        logger?.debug(16384, message = "Execute answer of an incoming call=$call")
        privatorCall.answer()
        return
    }

    // The cast requires the recording value to be a BaseRecording. Types other than OnConnect and
    // OnDemand map to Recording.NONE.
    val recordingType =
        when ((call.recording.value as PhoneCall.BaseRecording).type) {
            Call.Recording.Type.OnConnect -> Recording.ON_CONNECT
            Call.Recording.Type.OnDemand -> Recording.ON_DEMAND
            else -> Recording.NONE
        }

    // A null maximum duration is passed as 0.
    val options =
        CallOptions(
            recordingType,
            call.callTime.maxDuration.value?.toInt() ?: 0,
            call.preferredType.value.toCallType()
        )

    logger?.info(16384, message = "Execute dial of an outgoing call...")
    logger?.debug(16384, message = "Execute dial of an outgoing call=$call")
    // Wait for the connector to start connecting before dialing
    if (state.value is Connector.State.Disconnected.Companion) state.first { it is Connector.State.Connecting }
    // Only the other participants' user ids are dialed.
    this.call(call.id, call.callParticipants.value.others.map { it.userId }, options)
}

/**
 * For example, a type with video that is not enabled maps to AUDIO_UPGRADABLE, while a type
 * without video maps to AUDIO_ONLY.
 */
private fun Call.PreferredType.toCallType(): CallType =
    if (!hasVideo()) CallType.AUDIO_ONLY
    else if (isVideoEnabled()) CallType.AUDIO_VIDEO
    else CallType.AUDIO_UPGRADABLE

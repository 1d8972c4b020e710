/*
 * Keeps each conference call's participant state flows in step with the participant status that
 * the communication center reports. One anonymous object is registered as the observer for
 * incoming calls and for created calls. Whenever a call appears, it replays that call's current
 * participants and then subscribes to their later status changes.
 */
package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call.participant.CallParticipant
import com.privator.communication_center.call.participant.OnCallParticipantObserver
import com.privator.communication_center.call_client.CallClientInstance
import com.privator.communication_center.call_client.OnIncomingCallObserver
import com.calmevo.video.conference.internal.CollaborationConference
import com.calmevo.video.utils.logger.logger

internal fun CallClientInstance.bindCallParticipants(
    conference: CollaborationConference,
    callCreationObservers: CallCreationObserverCollection
) {
    logger?.info(16384, message = "Bind Conference to communication center for participants state updates...")

    // A single object fills all three observer roles, so the instance that learns of a call is the
    // same one passed to addObserver for that call's participants.
    val callParticipantsObserver = object : OnCallParticipantObserver, OnCallCreationObserver, OnIncomingCallObserver {

        override fun onIncomingCall(call: IncomingCall) { observeCallParticipants(call) }

        // A failed creation yields no call, so there are no participants to watch.
        override fun onCallCreationError(requestId: String, reason: CallCreationException) {}

        override fun onCallCreationSuccess(call: Call) { observeCallParticipants(call) }

        override fun onCallParticipantUpgradedCallType(
            call: Call,
            participant: CallParticipant,
            callType: CallType
        ) { }

        override fun onCallParticipantStatusChanged(
            call: Call,
            participant: CallParticipant
        ) {
            logger?.info(16384, message = "Received a new participant state")
            logger?.debug(16384, message = "Received a new participant=${participant.userId} state = ${participant.status}")

            // The call is looked up by callID in the conference's call history, and a status for a
            // call not in that history is dropped without retry.
            val callUser = conference.callHistory.value.firstOrNull { it.id == call.callID } ?: return
            val callParticipants = callUser.callParticipants.value
            // The local user is searched together with the others, so its status is applied along
            // the same path, and an unknown userId leaves every state unchanged.
            val callParticipant = (callParticipants.others + callParticipants.me).firstOrNull { it!!.userId == participant.userId }
            callParticipant?.stateFlow?.value = participant.status.toParticipantState()
            logger?.debug(16384, message = "Updated participant =${callParticipant?.userId} state=${callParticipant?.stateFlow?.value}")
        }

        private fun observeCallParticipants(call: Call) {
            // Participants already present are first pushed through the status handler, so their
            // states are set without waiting for a change event; a null list skips this step.
            call.participants.getAllParticipants()
                ?.forEach { onCallParticipantStatusChanged(call, it) }

            call.participants.addObserver(this)
        }
    }

    // Incoming calls are observed through the client itself, while created calls are observed by
    // adding the same object to callCreationObservers.
    addIncomingCallObserver(callParticipantsObserver)

    callCreationObservers.add(callParticipantsObserver)
}

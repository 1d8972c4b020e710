package com.privator.communication_center.call.participant

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallType

/**
 * Receives participant events for a call; registered through CallParticipants.addObserver and
 * removed through removeObserver.
 */
interface OnCallParticipantObserver {

    /**
     * Called when a call participant upgrades the call type
     *
     * @param call the current call
     * @param participant the participant who upgraded the call type
     * @param callType the new call type
     */
    fun onCallParticipantUpgradedCallType(call: Call, participant: CallParticipant, callType: CallType)

    /**
     * Called when a call participant changes its status
     *
     * @param participant the participant who changed status
     */
    fun onCallParticipantStatusChanged(call: Call, participant: CallParticipant)
}

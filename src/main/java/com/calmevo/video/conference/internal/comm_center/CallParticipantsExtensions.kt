/*
 * Converts the communication center's participant list into the conference's participant model and
 * merges later snapshots into a PhoneCall. toParticipantsState builds a fresh model, while
 * syncParticipants reuses the existing local participant and any matching remote objects, so their
 * state flows stay the same instances. Both rely on toParticipant, which picks local or remote by
 * user id and marks whoever is the caller as connected, and on toParticipantState to map statuses.
 */
package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call.participant.CallParticipant
import com.privator.communication_center.call.participant.CallParticipantStatus
import com.privator.communication_center.call.participant.CallParticipants
import com.calmevo.video.conference.CallParticipant.State
import com.calmevo.video.conference.internal.BaseCallParticipant
import com.calmevo.video.conference.internal.BaseCallParticipant.MeParticipant
import com.calmevo.video.conference.internal.BaseCallParticipant.RemoteParticipant
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.conference.internal.PhoneCallParticipants
import com.calmevo.video_utils.MutableSharedStateFlow

internal fun CallParticipants.toParticipantsState(myUserId: String): PhoneCallParticipants {
    // Throws if myUserId is not among the participants.
    val me = getParticipant(myUserId)!!
    val others = getParticipantsByExclusion(myUserId)!!
    return PhoneCallParticipants(
        me = me.toParticipant(myUserId, caller.userId) as MeParticipant,
        others = others.map { it.toParticipant(myUserId, caller.userId) as RemoteParticipant }
    )
}

internal fun PhoneCall.syncParticipants(callParticipants: CallParticipants) {
    val participants = this.callParticipants.value

    updateParticipant(participants.me!!, callParticipants)
    // Runs after updateParticipant, so the local participant ends as Connecting whatever status
    // was just mapped.
    participants.me!!._state.value = State.NotInCall.Connecting

    // Existing remote participants are kept, unknown ones are created
    val newParticipants = callParticipants.getParticipantsByExclusion(participants.me!!.userId)!!.map { participant ->
        val existingParticipant = participants.others.find { it.userId == participant.userId }
        // Matched remotes are reused unchanged, without refreshing connected or state, and remotes
        // absent from the snapshot are dropped. The order follows the snapshot.
        existingParticipant ?: participant.toParticipant(participants.me!!.userId, callParticipants.caller.userId) as RemoteParticipant
    }

    this.callParticipants.value = PhoneCallParticipants(participants.me, newParticipants)
}

private fun updateParticipant(participant: BaseCallParticipant, participants: CallParticipants) {
    participant.setConnected(participants.caller.userId == participant.userId)
    participant._state.value = participants.getParticipant(participant.userId)!!.status.toParticipantState()
}

/**
 * connected is true only for the caller: with caller "a" and me "b", me gets false and remote "a"
 * gets true.
 */
internal fun CallParticipant.toParticipant(myAlias: String, callerAlias: String): BaseCallParticipant {
    return if (userId == myAlias) MeParticipant(
        userId = myAlias,
        connected = callerAlias == myAlias,
        _state = MutableSharedStateFlow(status.toParticipantState())
    )
    else RemoteParticipant(
        userId = userId,
        connected = callerAlias == userId,
        _state = MutableSharedStateFlow(status.toParticipantState())
    )
}

/**
 * Answered maps to Connecting, and any status not listed falls back to plain NotInCall.
 */
internal fun CallParticipantStatus.toParticipantState(): State {
    return when (this) {
        CallParticipantStatus.InCall -> State.InCall
        CallParticipantStatus.NotInCall.Answered -> State.NotInCall.Connecting
        CallParticipantStatus.NotInCall.Ringing -> State.NotInCall.Ringing
        else -> State.NotInCall
    }
}

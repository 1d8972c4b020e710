package com.calmevo.video.conference

import com.calmevo.video.Participants

/**
 * Participants of the conference per given call
 */
interface CallParticipants : Participants {

    /**
     * Me is a participant of the conference that represents the local user
     */
    override val me: CallParticipant.Me?

    /**
     * @return the creator of the call
     */
    override fun creator(): CallParticipant?

    /**
     * List of the participants
     */
    override val list: List<CallParticipant>

    /**
     * @return the other participants of the conference
     */
    override val others: List<CallParticipant>
}

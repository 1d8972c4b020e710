/*
 * A participant counts as in the call only when its status is InCall.
 */
package com.privator.communication_center.call.participant

interface CallParticipant {
    val userId: String
    val status: CallParticipantStatus
    val hasUpgraded: Boolean
    fun isInCall(): Boolean = status is CallParticipantStatus.InCall
}

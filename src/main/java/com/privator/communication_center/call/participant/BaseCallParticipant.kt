/*
 * Holds a participant's user id, a mutable call status starting at NotInCall, and an upgrade flag.
 */
package com.privator.communication_center.call.participant

data class BaseCallParticipant(override val userId: String, override var status: CallParticipantStatus = CallParticipantStatus.NotInCall) : CallParticipant {

    override var hasUpgraded: Boolean = false

    /**
     * Changes the flag on this same object and returns it, so calls can chain.
     */
    fun upgrade(upgraded: Boolean = true): BaseCallParticipant {
        hasUpgraded = upgraded
        return this
    }
}

/*
 * Groups the local participant, when present, with the remote ones, and list puts the local
 * participant first.
 */
package com.calmevo.video.conference.internal

import com.calmevo.video.conference.CallParticipants

internal data class PhoneCallParticipants(override val me: BaseCallParticipant.MeParticipant?, override val others: List<BaseCallParticipant.RemoteParticipant> = listOf()): CallParticipants {
    
    private val allParticipants = me?.let { listOf<BaseCallParticipant>(it) + others } ?: others

    override val list: List<BaseCallParticipant> = allParticipants
        
    /**
     * Checks the local participant before the others in their order, and returns null when nobody
     * is connected.
     */
    override fun creator(): BaseCallParticipant? {
        if (me != null && me.isConnected()) return me
        return others.find { it.isConnected() }
    }
}

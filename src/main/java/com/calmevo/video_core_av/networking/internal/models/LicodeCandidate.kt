package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

/**
 * Wrapper data class for candidate message exchanged during negotiation process with licode server
 */
@Serializable
open class LicodeCandidate(var sdpMLineIndex: Int, var sdpMid: String, var candidate: String?) {

    /**
     * One shared instance whose sdpMid and candidate are both "end".
     */
    object End : LicodeCandidate(0, "end", "end")

    override fun toString(): String {
        return "Candidate(sdpMLineIndex=$sdpMLineIndex, sdpMid='$sdpMid', candidate=$candidate)"
    }
}

/*
 * Wraps one ICE candidate, chosen when type is "candidate"; the candidate may be null.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
data class CandidateHandshakeMessage(
    var candidate: LicodeCandidate?,
    override val type: String = "candidate"
) : AbstractHandshakeMessage()

/*
 * Translates a nullable reason string into a CallParticipantStatus.
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.participant.CallParticipantStatus

/**
 * Matching is exact and case-sensitive; both disconnect strings map to UserDisconnected, and null
 * or any unlisted string falls back to plain NotInCall.
 */
internal fun String?.toParticipantStatus(): CallParticipantStatus =
    when (this) {
        "answered" -> CallParticipantStatus.NotInCall.Answered
        "dialing_user_disconnected", "calling_user_disconnected" -> CallParticipantStatus.NotInCall.UserDisconnected
        "switching_user_timeout" -> CallParticipantStatus.NotInCall.NoAnswer
        "ringing" -> CallParticipantStatus.NotInCall.Ringing
        else -> CallParticipantStatus.NotInCall
    }

/*
 * Holds one active call's id, optional join URL and options, and its participants.
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.participant.BaseCallParticipants

internal data class ActiveCall(val callId: String, val joinUrl: String?, val callOptions: CallOptionResponse?, val participants: BaseCallParticipants)

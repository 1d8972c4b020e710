/*
 * Pairs a decoded pointer position with its call, requesting participant and stream id.
 */
package com.privator.communication_center.live_pointer.model

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.participant.CallParticipant

data class PointerEvent(val call: Call, val requester: CallParticipant, val streamId: String, val pointerPosition: PointerPosition)

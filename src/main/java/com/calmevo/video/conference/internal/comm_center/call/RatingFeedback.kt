/*
 * Rates the call with each non-null feedback value of the local participant, sending an absent
 * message as empty text. The local participant must be present in the snapshot read at call time.
 */
package com.calmevo.video.conference.internal.comm_center.call

import com.privator.communication_center.call.Call
import com.calmevo.video.conference.internal.PhoneCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal fun Call.submitFeedbackRating(
    phoneCall: PhoneCall,
    scope: CoroutineScope
) {
    val callParticipants = phoneCall.callParticipants.value
    val me = callParticipants.me!!
    me.feedback.onEach { feedback ->
        if (feedback == null) return@onEach
        val message = feedback.message.orEmpty()
        rate(Call.Rating(feedback.satisfactionLevel, message))
    }.launchIn(scope)
}

/*
 * Reacts to call creation, whether it fails or succeeds, by ensuring the conference has a local
 * participant for that call. The participant gets a camera restriction read from the connected
 * user's contact entry. Both callbacks block their calling thread in runBlocking until the lookup
 * and ensureMeParticipant finish.
 */
package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.OnCallCreationObserver
import com.calmevo.video.contacts.CollaborationCameraRestriction
import com.calmevo.video.contacts.CollaborationContacts
import com.calmevo.video.conference.internal.CollaborationConference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

internal class CameraRestrictionObserver(
    val conference: CollaborationConference, 
    val contacts: CollaborationContacts,
    private val scope: CoroutineScope
) : OnCallCreationObserver {

    override fun onCallCreationError(requestId: String, reason: CallCreationException) = updateCameraRestriction(requestId)

    override fun onCallCreationSuccess(call: Call) = updateCameraRestriction(call.callID)

    /**
     * Does nothing when no user is connected. On failure it receives the request id, while on
     * success it receives the call's id.
     */
    private fun updateCameraRestriction(callId: String) {
        runBlocking {
            val userId = conference.connectedUser.value?.userId ?: return@runBlocking
            // A failed lookup yields null restrictions here instead of throwing.
            val restrictions = contacts.get(userId).getOrNull()?.restrictions
            // The camera is restricted (usage true) when the contact lookup fails or no camera
            // restriction is known.
            val cameraRestriction = CollaborationCameraRestriction(restrictions?.camera?.value?.usage ?: true)
            conference.ensureMeParticipant(callId, cameraRestriction)
        }
    }
}

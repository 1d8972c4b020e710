/*
 * Wraps a call client contact as this app's Contact, copying its user id, display name and image
 * once at construction. Its camera restriction is kept in sync by a flow collected in the given
 * scope. Me adds display-detail updates by passing them to the call client.
 */
package com.calmevo.video.contacts

import android.net.Uri
import com.calmevo.video.Contact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.privator.communication_center.call_client.Contact as CallClientContact

sealed class CollaborationContact(
    contact: CallClientContact,
    scope: CoroutineScope,
) : Contact {

    /**
     * These three values are copied once, so later changes on the call client contact are not
     * reflected here, unlike the camera restriction.
     */
    override val userId: String = contact.userId
    override val restrictions: CollaborationRestrictions = CollaborationRestrictions()
    override val displayName = contact.displayName
    override val displayImage = contact.displayImage

    init {
        // Mirror the call client's camera restriction into this contact's restrictions
        contact.restrictions.camera
            .onEach { restrictions.camera.value = CollaborationCameraRestriction(it.usage) }
            .launchIn(scope)
    }

    /**
     * Identity rests on userId alone, so an Other and a Me with the same id compare equal, and
     * hashCode hashes only userId to match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CollaborationContact) return false

        if (userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int {
        return userId.hashCode()
    }

    class Other(contact: CallClientContact, scope: CoroutineScope) : CollaborationContact(contact, scope)

    class Me(val contact: CallClientContact.Me, scope: CoroutineScope) : CollaborationContact(contact, scope),
        Contact.Me {
        override suspend fun updateDisplayDetails(name: String, image: Uri) {
            contact.updateDisplayDetails(name, image)
        }
    }
}

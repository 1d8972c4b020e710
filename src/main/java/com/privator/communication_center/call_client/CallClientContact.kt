/*
 * Models a call participant whose name, image and subscription state are observable flows.
 * Identity rests on userId alone. Me can push its own details through a ContactUpdater and changes
 * its flows only when that update reports success, while Other holds a remote contact's data with
 * no behaviour of its own.
 */
package com.privator.communication_center.call_client

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow

sealed class CallClientContact(
    override val userId: String,
    name: String? = null,
    image: String? = null,
    override val restrictions: ContactRestrictions = ContactRestrictions(),
) : Contact {

    /**
     * Subscription lifecycle driven by CallClientContacts: UnSubscribed, then Subscribing while
     * the subscribe call is in flight, then Subscribed once details have loaded.
     */
    sealed class State {
        object UnSubscribed : State()
        object Subscribing : State()
        object Subscribed : State()
    }

    val state = MutableStateFlow<State>(State.UnSubscribed)
    override val displayName = MutableStateFlow<String?>(name)
    /**
     * A null image string yields a null Uri; a non-null string is parsed with Uri.parse.
     */
    override val displayImage = MutableStateFlow<Uri?>(image?.let { Uri.parse(it) })

    /**
     * Equality ignores name, image, state and restrictions, so a Me and an Other with the same
     * userId compare equal; list removal in CallClientContacts relies on this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallClientContact) return false
        if (userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int {
        return userId.hashCode()
    }

    class Me internal constructor(
        userId: String,
        name: String? = null,
        image: String? = null,
        restrictions: ContactRestrictions = ContactRestrictions(),
        private val updater: CallClientContacts.ContactUpdater
    ) : CallClientContact(
        userId,
        name,
        image,
        restrictions,
    ), Contact.Me {

        /**
         * Returns the updater's result; on false the flows keep their previous values.
         */
        override suspend fun updateDisplayDetails(name: String?, image: Uri?): Boolean =
            updater.update(name, image).also { success ->
                if (success) {
                    displayName.value = name
                    displayImage.value = image
                }
            }
    }

    class Other internal constructor(
        userId: String,
        name: String? = null,
        image: String? = null,
        restrictions: ContactRestrictions = ContactRestrictions(),
    ) : CallClientContact(
        userId,
        name,
        image,
        restrictions,
    )
}

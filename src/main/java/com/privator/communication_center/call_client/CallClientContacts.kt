/*
 * Keeps a registry of call contacts: the local user plus a list of others loaded on demand. get
 * subscribes a contact through the ContactUpdater, fetches its details, and copies the name,
 * avatar and camera permission into the contact's flows. Each contact's state flow gates subscribe
 * and unsubscribe, so the updater is called only on a state change. remove unsubscribes and drops
 * one other, reset clears the list, and unsubscribeAll marks everything unsubscribed locally.
 */
package com.privator.communication_center.call_client

import android.net.Uri
import com.privator.communication_center.networking.models.CallClientUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

internal class CallClientContacts(
    override val me: CallClientContact.Me,
    private val updater: ContactUpdater
) : Contacts {

    /**
     * Backend hooks: update returns whether a profile change was accepted, and get returns a
     * contact's details wrapped in a Result.
     */
    interface ContactUpdater {
        suspend fun update(name: String?, image: Uri?): Boolean
        suspend fun get(userId: String): Result<CallClientUser>
        suspend fun subscribe(userId: String)
        suspend fun unsubscribe(userId: String)
    }

    override val others: MutableStateFlow<List<CallClientContact>> = MutableStateFlow(
        emptyList()
    )

    // Subscribes to the local user and loads its details, unless already subscribed or subscribing.
    private suspend fun refreshMe(): CallClientContact.Me =
        me.apply {
            // This early return also stops a second fetch while an earlier refresh is still
            // subscribing.
            if (
                state.value is CallClientContact.State.Subscribed ||
                state.value is CallClientContact.State.Subscribing
            ) return me

            subscribe(me)
            updater.get(me.userId)
                .onSuccess {
                    me.displayName.value = it.displayName
                    me.displayImage.value = it.avatar?.let { Uri.parse(it) }
                    // Camera usage is restricted when the fetched user does not allow the camera.
                    restrictions.camera.value = CameraRestriction(usage = !it.allowCamera)
                    state.value = CallClientContact.State.Subscribed
                }
                .onFailure {
                    // Leaving the state UnSubscribed makes the next get for me try again.
                    state.value = CallClientContact.State.UnSubscribed
                }
        }

    private suspend fun subscribe(contact: CallClientContact) {
        if (contact.state.value is CallClientContact.State.Subscribed ||
            contact.state.value is CallClientContact.State.Subscribing
        ) return
        // The state is set before the suspending call, so a coroutine that runs meanwhile sees
        // Subscribing and returns early.
        contact.state.value = CallClientContact.State.Subscribing
        updater.subscribe(contact.userId)
    }

    private suspend fun unsubscribe(contact: CallClientContact) {
        if (contact.state.value is CallClientContact.State.UnSubscribed) return
        contact.state.value = CallClientContact.State.UnSubscribed
        updater.unsubscribe(contact.userId)
    }


    override suspend fun get(userId: String): Result<CallClientContact> =
        if (me.userId == userId) Result.success(refreshMe())
        else others.value.firstOrNull {
            // Entries still UnSubscribed are not reused; in that case a fresh Other is created and
            // subscribed.
            it.userId == userId && (it.state.value !is CallClientContact.State.UnSubscribed)
        }?.let {
            Result.success(it)
        } ?: CallClientContact.Other(userId).let { contact ->
            subscribe(contact)
            others.value += contact
            // map runs only on success, so a failed fetch returns the updater's error unchanged.
            updater.get(contact.userId).map {
                contact.run {
                    state.value = CallClientContact.State.Subscribed
                    displayName.value = it.displayName
                    displayImage.value = it.avatar?.let { Uri.parse(it) }
                    restrictions.camera.value = CameraRestriction(usage = !it.allowCamera)
                    contact
                }
            }
        }

    override suspend fun remove(userId: String) {
        if (userId == me.userId) return

        // first() on a StateFlow returns the current list without waiting.
        others.first().firstOrNull { it.userId == userId }?.let { contact ->
            unsubscribe(contact)
            // Minus removes the first element equal to contact.
            others.value -= contact
        }
    }

    override fun reset() {
        // Dropped contacts keep their state, and no unsubscribe is sent for them.
        others.value = emptyList()
    }

    suspend fun unsubscribeAll() {
        (others.first() + me).forEach { it.state.value = CallClientContact.State.UnSubscribed }
    }
}

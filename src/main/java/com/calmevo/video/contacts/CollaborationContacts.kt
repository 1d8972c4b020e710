/*
 * Keeps a per-user cache of contacts built from a call client, filled from the client's stream of
 * other contacts and from on-demand lookups. syncWithCallClient stores the client and the scope
 * that get, me and every created contact use. get and me suspend until connectedUser is non-null,
 * check the cache, then build and cache a wrapper; clear drops the cache and resets the client's
 * contacts.
 */
package com.calmevo.video.contacts

import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.Contact
import com.calmevo.video.Contacts
import com.calmevo.video.User
import com.calmevo.video_networking.connector.Connector
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

internal class CollaborationContacts(private val connectedUser: MutableStateFlow<User?>) :
    Contacts {

    override val collection: MutableMap<String, Contact> = mutableMapOf()

    private var me: Contact.Me? = null

    var callClientInstance: CallClientInstance? = null

    var scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    override fun clear() {
        callClientInstance?.contacts?.reset()
        me = null
        collection.clear()
    }

    override suspend fun get(userId: String): Result<Contact> {
        /**
         * Suspend till we are connected
         */
        connectedUser.filterNotNull().first()
        if (me?.userId == userId) return Result.success(me!!)
        collection[userId]?.let { return Result.success(it) }
        // Completed once, either by the connection watcher below or at once with a failure when
        // there is no client or no state flow.
        val deferred = CompletableDeferred<Result<Contact>>()

        // Once the call client is connected, request the contact details
        callClientInstance?.state?.takeWhile {
            // Ends the flow as soon as a Connected state arrives, which triggers onCompletion; a
            // client that is already connected completes on its first value.
            it !is Connector.State.Connected
        }?.onCompletion {
            val contacts = callClientInstance?.contacts ?: run {
                deferred.complete(Result.failure(Throwable("Contacts unavailable for userId=$userId")))
                return@onCompletion
            }
            val contactResult = contacts.get(userId)

            deferred.complete(contactResult.map { contact ->
                CollaborationContact.Other(contact, scope).also { collection[userId] = it }
            })
        }?.launchIn(scope)
            ?: deferred.complete(Result.failure(Throwable("Call client unavailable for userId=$userId")))

        // If awaiting throws, including on cancellation, runCatching yields null and the caller
        // gets a failure Result instead of an exception.
        return runCatching { deferred.await() }.getOrNull()
            ?: Result.failure(Throwable("Contact details request cancelled for userId=$userId"))
    }

    override suspend fun me(): Contact.Me {
        /**
         * Suspend till we are connected
         */
        connectedUser.filterNotNull().first()
        // Needs callClientInstance and its contacts to be set, or the !! throws; the first call
        // creates Me and stores it in both me and collection.
        return me ?: CollaborationContact.Me(
            callClientInstance!!.contacts!!.me,
            scope
        ).also {
            collection[it.userId] = it
            me = it
        }
    }

    fun syncWithCallClient(callClientInstance: CallClientInstance, scope: CoroutineScope) {
        this.callClientInstance = callClientInstance
        this.scope = scope
        callClientInstance.contacts?.others?.onEach { otherContacts ->
            otherContacts.forEach {
                // getOrPut keeps existing instances, so contacts already handed out stay the
                // ones returned.
                collection.getOrPut(it.userId) { CollaborationContact.Other(it, scope) }
            }
        }?.launchIn(scope)
    }

    companion object {
        const val logTarget = "Contacts"
    }
}

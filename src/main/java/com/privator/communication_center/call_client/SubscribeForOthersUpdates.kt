package com.privator.communication_center.call_client

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

internal suspend fun subscribeForOthersUpdates(list: List<CallClientContact>, childContactsScope: Ref.ObjectRef<CoroutineScope?>, client: CallClient, contacts: CallClientContacts) {
    // Replace the previous child scope with a fresh one bound to the contacts scope's job
    childContactsScope.element?.cancel()
    // Parented to the contacts scope's job, so cancelling that scope cancels this one; a
    // SupervisorJob keeps failing children from cancelling siblings.
    childContactsScope.element = CoroutineScope(SupervisorJob(client.contactsScope.coroutineContext[Job]))
    // An empty list still replaces the scope but requests nothing.
    list.forEach { contacts.get(it.userId) }
}

/*
 * Looks up the local user's contact entry in contacts by that user's id.
 */
package com.privator.communication_center.call_client

internal suspend fun subscribeForMyUpdates(contacts: CallClientContacts) {
    val meItem = contacts.me
    contacts.get(meItem.userId)
}

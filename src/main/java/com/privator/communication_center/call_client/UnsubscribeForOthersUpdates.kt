/*
 * Hands all unsubscribing to the contacts object's unsubscribeAll call.
 */
package com.privator.communication_center.call_client

internal suspend fun unsubscribeForOthersUpdates(contacts: CallClientContacts) {
    contacts.unsubscribeAll()
}

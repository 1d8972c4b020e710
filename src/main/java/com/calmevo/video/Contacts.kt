/*
 * Contact store: a map keyed by user id, a lookup returning Result, and a nullable own entry.
 */
package com.calmevo.video

interface Contacts {

    val collection: Map<String, Contact>

    suspend fun get(userId: String): Result<Contact>

    suspend fun me(): Contact.Me?

    fun clear()

}

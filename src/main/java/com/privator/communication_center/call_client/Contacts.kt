package com.privator.communication_center.call_client

import kotlinx.coroutines.flow.StateFlow

interface Contacts {

    /**
     * Return the [Contact.Me].
     */
    val me: Contact.Me

    /**
     * Contains all [Contact] except the me that [CallClient] has resolved
     */
    val others: StateFlow<List<Contact>>

    /**
     * The lookup outcome is wrapped in Result, so callers must check for failure.
     */
    suspend fun get(userId: String): Result<Contact>

    suspend fun remove(userId: String): Any?

    fun reset()
}

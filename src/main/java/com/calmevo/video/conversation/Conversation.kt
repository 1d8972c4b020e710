package com.calmevo.video.conversation

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The conversation object
 */
interface Conversation {

    /**
     * The chats
     */
    val chats: SharedFlow<List<Chat>>

    /**
     * The conversation state
     */
    val state: StateFlow<*>

    /**
     * Create a chat with the user [userId]
     */
    fun create(userId: String): Result<Chat>

    /**
     * Fetch [count] chats
     */
    suspend fun fetch(count: Int): Result<List<Chat>>
}

package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.user.ChatUser
import java.util.HashMap
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal object ChatSubscriptionManager {

    /**
     * Only read or written inside coroutines on the single-threaded scope, so calls never touch
     * this HashMap at the same time.
     */
    private val chatUsers = HashMap<String, ChatUser>()

    /**
     * One thread runs every launched block in order, so each block runs alone on chatUsers.
     */
    private val scope: CoroutineScope by lazy {
        val service = Executors.newSingleThreadExecutor()
        CoroutineScope(service.asCoroutineDispatcher())
    }

    /**
     * Returns at once; jobs are cancelled and entries removed later, on the scope's thread.
     */
    fun clearSubscriptions() {
        scope.launch {
            chatUsers.values.forEach {
                it.subscriptionJob?.cancel()
                it.subscriptionJob = null
            }
            chatUsers.clear()
        }
    }

    suspend fun registerUser(id: String) = suspendCancellableCoroutine<ChatUser> { continuation ->
        scope.launch {
            // An existing ChatUser for the id is reused, not replaced. It is read back in this same
            // block: a lookup launched anew would run after a clearSubscriptions queued meanwhile.
            if (chatUsers[id] == null)
                chatUsers[id] = ChatUser(id)
            continuation.resume(chatUsers[id]!!)
        }
    }

    suspend fun getChatUser(id: String) = suspendCancellableCoroutine<ChatUser?> { continuation ->
        scope.launch {
            continuation.resume(chatUsers[id])
        }
    }
}

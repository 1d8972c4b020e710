/*
 * Manages the connected user's chats on top of an optional chat client, and keeps chats that are
 * created while no client is connected in a local list until matching remote channels appear.
 * create checks its input and then either asks the client for a conversation or returns a saved
 * local chat. fetch and the channel update flow attach remote chats to those saved local chats,
 * and report lists that show the local wrapper in place of its remote chat. setChatClient installs
 * a client and collects its updates on serialScope. connect and disconnect only move the state
 * flow.
 */
package com.calmevo.video.conversation.internal

import com.calmevo.video.State
import com.calmevo.video.User
import com.calmevo.video.conversation.Chat
import com.calmevo.video.conversation.Conversation
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelChat
import com.calmevo.video.conversation.internal.chat_client.api.user.ChatUser
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_networking.connector.Connector
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.plus
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * setChatClient cancels the children of serialScope before it starts collecting, so anything
 * launched there lasts only until the next client is set.
 */
internal class DefaultConversation(
    val connectedUser: StateFlow<User?>,
    private val serialScope: CoroutineScope
) : Conversation {

    private var chatClient: ChatClient? = null

    override val state = MutableStateFlow<State>(State.Disconnected)

    /**
     * With a replay and a buffer of one that drop the oldest value, tryEmit always succeeds and
     * only the newest list is kept; setChatClient reads that list back through replayCache.
     */
    override val chats = MutableSharedFlow<List<Chat>>(1, 1, BufferOverflow.DROP_OLDEST)

    /**
     * Holds chats created without a connected client; only disconnect with clearData, called while
     * already Disconnected, empties it.
     */
    private val savedChats = mutableListOf<LocalChat>()

    override fun create(userId: String): Result<Chat> = create(listOf(userId))

    private fun create(userIds: List<String>, userAlias: String? = null): Result<Chat> {
        if (userIds.isEmpty()) {
            logger?.error(131072, message = "Create chat failed, no users provided")
            return Result.failure(IllegalStateException("You can't create a chat. Please invoke the create with a valid users."))
        }

        // With no connected user the left side is null, which a list of ids never contains, so the
        // check passes.
        if (connectedUser.value?.userId in userIds) {
            logger?.error(131072, message = "Create chat failed, you can't chat yourself")
            return Result.failure(IllegalArgumentException("You can't create a chat with yourself."))
        }

        // A client whose state is null counts as usable here, since null differs from
        // Disconnected.
        return chatClient?.takeIf { it.state?.value != Connector.State.Disconnected }?.let {
            if (userIds.size == 1) {
                chatClient!!.createConversation(ChatUser(userIds.first()))
            } else {
                // Several ids need a non-null userAlias, which is passed as two of the arguments.
                chatClient!!.createGroupConversation(userAlias!!, userIds.map(::ChatUser), userAlias)
            }
        } ?: run {
            // Without a connected client the chat is kept locally until the remote channels are available.
            // It gets a job of its own, as its chat setter cancels the children of its scope.
            val chat = savedChats.firstOrNull {
                // Only first ids are compared, so calling create("b") twice returns the same local
                // chat, and so does create(["b", "c"]) after it.
                it.participants.value.others.first().userId == userIds.first()
            } ?: LocalChat(userIds.first(), serialScope + SupervisorJob()).also { savedChats.add(it) }
            return Result.success(chat)
        }
    }

    /**
     * Fails at once without a session or a client; otherwise the result is delivered through the
     * client's retry callback with the given limit.
     */
    override suspend fun fetch(limit: Int): Result<List<Chat>> = suspendCancellableCoroutine { continuation ->
        if (connectedUser.value == null) {
            with("Fetch failed, no session provided") {
                logger?.error(131072, message = this)
                continuation.resume(Result.failure(IllegalStateException("You can't fetch. Please invoke the connect with a valid session.")))
            }
            return@suspendCancellableCoroutine
        }
        if (chatClient == null) {
            logger?.error(131072, message = "Fetch failed, no chat client available")
            continuation.resume(Result.failure(IllegalStateException("You can't fetch. No chat client is available.")))
            return@suspendCancellableCoroutine
        }
        chatClient?.setRetryPolicy(limit) {
            it.fold(
                onSuccess = {
                    savedChats.forEach { localChat ->
                        val chat = it.find {
                            // A remote chat matches when every one of its other participants is
                            // among the local chat's: with local others [b], remote [b] matches
                            // but [b, c] does not; the first match, or null, is attached.
                            it.participants.value.others.all {
                                it in localChat.participants.value.others
                            }
                        }
                        localChat.chat = chat
                    }

                    val chats: List<Chat> = it.map { chat ->
                        savedChats.firstOrNull { localChat -> localChat.chat == chat } ?: chat
                    }
                    continuation.resume(Result.success(chats))
                },
                onFailure = { continuation.resume(Result.failure(it)) }
            )
        }
    }

    fun setChatClient(chatClient: ChatClient?) {
        // Stops the collection started for the previous client before the new one replaces it.
        serialScope.coroutineContext.cancelChildren()
        this.chatClient = chatClient
        chatClient?.channelUpdatesFlow?.onEach {
            // Updates are dropped while no user id is known.
            if (connectedUser.value?.userId == null) return@onEach
            // Reuse the chat instances already emitted for the same channel id
            val chats = it.map { chat ->
                this@DefaultConversation.chats.replayCache.firstOrNull()?.firstOrNull { chat.id == it.id } ?: chat
            }
            savedChats.forEach { localChat ->
                localChat.pendingState = this@DefaultConversation.chatClient!!.synchronization

                val userId = localChat.participants.value.others.first().userId!!

                // In case the localChat participants match with one of the fetched remote chats => setChat(chat)
                val chat = chats.find {
                    it.participants.value.others.all {
                        it in localChat.participants.value.others
                    }
                } as ChannelChat? ?: this@DefaultConversation.chatClient!!.createConversation(ChatUser(userId)).getOrNull()

                localChat.chat = chat
            }
            this@DefaultConversation.chats.tryEmit(chats.map { savedChats.firstOrNull { localChat -> localChat.chat == it } ?: it })
        }?.launchIn(serialScope)
    }

    fun disconnect(clearData: Boolean) {
        // Saved chats are dropped only from the Disconnected state; from an active state the call
        // just moves to Disconnecting, and a repeated call while Disconnecting does nothing.
        if (state.value is State.Disconnected && clearData && chatClient != null) {
            logger?.info(131072, message = "Clear saved conversations...")
            chatClient?.disconnect()
            savedChats.clear()
        } else if (state.value !is State.Disconnected && state.value !is State.Disconnecting) {
            logger?.info(131072, message = "Disconnecting conversation...")
            state.value = State.Disconnecting
            if (clearData) chatClient?.disconnect()
            logger?.debug(131072, message = "Disconnecting conversation, update state=${state.value}, clear data =$clearData")
        }
    }

    fun connect() {
        // Only sets Connecting; any further state change is made elsewhere.
        if (state.value !is State.Connected && state.value !is State.Connecting) {
            logger?.info(131072, message = "Connecting conversation...")
            state.value = State.Connecting
            logger?.debug(131072, message = "Connecting conversation, update state=${state.value}")
        }
    }

    fun getChatClient(): ChatClient? {
        return chatClient
    }

    companion object
}

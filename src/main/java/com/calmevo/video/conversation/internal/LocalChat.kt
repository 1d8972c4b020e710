/*
 * Stands in for a channel chat that does not exist yet. Before a ChannelChat is assigned, added
 * contents are queued and shown locally as Sending messages. Once a chat is assigned, add and
 * fetch pass through to it, and its participants, messages, unread count and state are copied into
 * this object's own flows. The queued contents are sent after pendingState reaches Completed and
 * the chat names the local user. pendingState must be assigned before chat, because the setter's
 * coroutine reads it with !!.
 */
package com.calmevo.video.conversation.internal

import com.calmevo.video.conversation.Chat
import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.Messages
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelChat
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal.MessagesImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.ChatMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.BaseChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.ChatChannelMeChannelParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.ParticipantsWithMe
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.UUID

internal class LocalChat(otherUser: String, val scope: CoroutineScope): ChannelChat {

    override val id: String = UUID.randomUUID().toString()

    /**
     * Starts with no local user and a single participant for the other user, keyed by this
     * object's random id.
     */
    private val _participants = MutableStateFlow<ParticipantsWithMe>(ParticipantsWithMe(null, listOf(BaseChatParticipant(otherUser, id))))
    override val participants: MutableStateFlow<ParticipantsWithMe> = _participants

    private val _state = MutableStateFlow<Chat.State>(Chat.State.Active)
    override val state: StateFlow<Chat.State> = _state

    private val _unreadMessages = MutableSharedStateFlow(0)
    override val unreadMessagesCount: SharedFlow<Int> = _unreadMessages

    /**
     * Replay of 1 keeps the latest list in replayCache, which add reads to build the next list.
     */
    private val _messages = MutableSharedFlow<Messages>(1)
    override val messages: SharedFlow<Messages> = _messages

    // Contents added before the channel chat is available, oldest first
    private val pendingMessages = mutableListOf<Message.Content>()

    var pendingState: StateFlow<Connector.Synchronization>? = null

    /**
     * Before a chat is assigned, returns a locally built message whose state stays Sending;
     * nothing here moves it on.
     */
    override fun add(content: Message.Content): Result<Message> {
        val chat = chat
        if (chat != null) return chat.add(content)

        pendingMessages.add(content)

        val message = ChatMessage.My(
            creator = ChatChannelMeChannelParticipant("", id),
            content = content,
            state = MutableStateFlow(Message.State.Sending)
        )

        // The new message goes in front of the cached list, so cached [A, B] becomes [new, A, B].
        scope.launch {
            val messages = mutableListOf<Message>()
            messages.add(message)
            val cachedMessages = _messages.replayCache.firstOrNull()
            if (cachedMessages != null) {
                messages.addAll(cachedMessages.list)
            }
            _messages.emit(MessagesImpl("", messages))
        }

        return Result.success(message)
    }

    /**
     * Fails until a chat is assigned; no queued or local messages are returned.
     */
    override suspend fun fetch(count: Int): Result<Messages> {
        val chat = chat
        if (chat != null) return chat.fetch(count)

        return Result.failure(IllegalStateException("Unable to fetch messages, chat not available yet."))
    }

    var chat: ChannelChat? = null
        set(value) {
            // Null is ignored, so once set the chat is never cleared; so is the chat already set,
            // which the chat list sets again on every update, even while its queue is being sent.
            if (value == null || value == field) return
            // Cancels every coroutine launched in scope, including forwarding from an earlier chat
            // and any pending local emits from add.
            scope.coroutineContext.cancelChildren()
            field = value
            resolvedId = value.id ?: id
            // Clears the locally shown Sending messages so the list is empty until the real chat
            // emits.
            _messages.tryEmit(MessagesImpl("", listOf()))
            value.participants?.onEach {
                // Each participants update replaces the previous collection job, so only the
                // latest list's participant flows stay collected.
                participantsJob?.cancel()
                participantsJob = scope.launch {
                    it.list.forEach {
                        it.state.onEach {  }.launchIn(this)
                        it.events.onEach {  }.launchIn(this)
                    }
                }
                _participants.emit(it)
            }?.launchIn(scope)
            value.messages?.onEach { _messages.emit(it) }?.launchIn(scope)
            value.unreadMessagesCount?.onEach { _unreadMessages.emit(it) }?.launchIn(scope)
            value.state?.onEach { _state.value = it }?.launchIn(scope)

            // Once synchronized and the local user is known, send the queued contents
            scope.launch {
                pendingState!!.first { it is Connector.Synchronization.Active.Completed }
                // If the chat has no participants flow, this wait is skipped.
                this@LocalChat.chat?.participants?.first { (it.me?.userId ?: "") != "" }
                // Iterates over a copy and sends one item at a time in queue order, pausing 1 ms
                // between sends.
                pendingMessages.toList().forEach {
                    delay(1)
                    this@LocalChat.chat?.add(it)
                }
                // Runs only if the loop finishes; if this coroutine is cancelled, the queue keeps
                // its items.
                pendingMessages.clear()
            }
        }

    /**
     * Holds the assigned chat's id, or this object's own id when that is null.
     */
    private var resolvedId: String = id

    private var participantsJob: Job? = null
}

/*
 * Holds one chat channel's live state as flows: participants (the local user plus the others),
 * channel state, message list, unread count and a sending flag. Loading messages is indirect:
 * fetch emits a MessagesFetchRequest on typing, and whoever collects it must invoke the request's
 * callback, which wraps the result in MessagesImpl and resumes the waiting fetch. Every change to
 * the message list goes through updateMessages, which reads the last replayed list and emits a new
 * one. add builds a SendingMessage for the local participant and puts it at the front of that
 * list.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal

import com.calmevo.video.conversation.Chat
import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.Messages
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal.MessagesImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.MessagesFetchRequest
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.SendingMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.BaseChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.ChatChannelMeChannelParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.ParticipantsWithMe
import com.calmevo.video.utils.extensions.launchBlocking
import com.calmevo.video.utils.extensions.serialChildScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Date
import java.util.UUID
import kotlin.coroutines.resume

internal open class ChannelImpl(
    final override val id: String,
    val userId: String,
    otherUserIds: List<String>,
    val scope: CoroutineScope
) : ChannelChat {

    /**
     * The local participant is built from userId and the others from otherUserIds, each tagged
     * with this channel's id; later code uses me!! and relies on me being set.
     */
    override val participants: MutableStateFlow<ParticipantsWithMe> = MutableStateFlow(
        ParticipantsWithMe(
            ChatChannelMeChannelParticipant(userId, id),
            otherUserIds.map { BaseChatParticipant(it, id) })
    )

    private val mutableState: MutableStateFlow<Chat.State> = MutableStateFlow(Chat.State.Active)

    override val state: StateFlow<Chat.State> = mutableState

    /**
     * Keeping one replayed value lets late collectors get the current list and lets updateMessages
     * read it back from replayCache; before the first emit the cache is empty, so updates start
     * from an empty list.
     */
    private val messagesFlow: MutableSharedFlow<Messages> = MutableSharedFlow(replay = 1, extraBufferCapacity = 1)

    override val messages: SharedFlow<Messages> = messagesFlow

    // Held by updateMessages, so one update of the list at a time.
    private val messagesUpdate = Mutex()

    private val unreadCountFlow: MutableSharedFlow<Int> = MutableSharedFlow(replay = 1, extraBufferCapacity = 1)

    override val unreadMessagesCount: SharedFlow<Int> = unreadCountFlow

    /**
     * With replay 1, the fetch(50) started in init still reaches a collector that subscribes
     * later, but only the most recent request is kept.
     */
    private val typingSignals: MutableSharedFlow<MessagesFetchRequest> = MutableSharedFlow(replay = 1, extraBufferCapacity = 1)

    val typing: SharedFlow<MessagesFetchRequest> = typingSignals

    private val sendingFlag: MutableStateFlow<Boolean> = MutableStateFlow(false)

    val sending: StateFlow<Boolean> = sendingFlag

    private val childScope: CoroutineScope = scope.serialChildScope("sendMessages")

    // Loads the first page of messages as soon as the channel is created
    init {
        scope.launch { fetch(50) }
    }

    /**
     * runBlocking blocks the calling thread until the message is in the list, so the result is
     * success whenever this returns.
     */
    override fun add(content: Message.Content): Result<Message> = runBlocking {
        val message = SendingMessage(
            UUID.randomUUID().toString(),
            participants.value.me!!,
            content,
            Date()
        )
        childScope.launchBlocking {
            // Prepends the new message, so a list [a, b] becomes [new, a, b].
            updateMessages { listOf(message) + it }
        }.join()
        Result.success(message)
    }

    // Publishes a fetch request and suspends until its callback delivers the messages
    override suspend fun fetch(count: Int): Result<Messages> = suspendCancellableCoroutine { continuation ->
        scope.launch {
            typingSignals.emit(
                MessagesFetchRequest(
                    id,
                    count
                ) { result ->
                    scope.launch {
                        // A failed result becomes an empty list, so fetch still returns success,
                        // just with no messages.
                        val messages = result.getOrNull() ?: listOf()
                        val fetchedMessages = MessagesImpl(participants.value.me!!.userId, messages)
                        // The callback may run more than once or after the caller cancelled;
                        // resuming an already finished continuation would throw.
                        if (!continuation.isCompleted && !continuation.isCancelled && continuation.isActive) {
                            continuation.resume(Result.success(fetchedMessages))
                        }
                    }
                }
            )
        }
    }

    fun updateState(state: Chat.State) {
        // Launched rather than set directly, so the new state may not be visible yet when this
        // returns.
        scope.launch { mutableState.emit(state) }
    }

    fun updateUnreadCount(count: Int) {
        scope.launch { unreadCountFlow.emit(count) }
    }

    /**
     * Lets callers check whether anything is currently collecting messages.
     */
    val messagesSubscriptionCount: StateFlow<Int>
        get() = messagesFlow.subscriptionCount

    fun startSending() {
        scope.launch { sendingFlag.emit(true) }
    }

    /**
     * Replaces the whole list but still takes the mutex, so it is ordered with add and other
     * updates.
     */
    suspend fun emitMessages(messages: List<Message>) = updateMessages { messages }

    /**
     * Emits what [update] makes of the latest list. Updates run one at a time, each on the list the
     * previous one emitted, so a message added meanwhile is not dropped by an update read before it.
     */
    suspend fun updateMessages(update: (List<Message>) -> List<Message>) = messagesUpdate.withLock {
        val messages = update(messagesFlow.replayCache.firstOrNull()?.list ?: listOf())
        messagesFlow.emit(MessagesImpl(participants.value.me!!.userId, messages))
    }

    companion object
}

package com.calmevo.video_sdk.chat.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.calmevo.video.conversation.OtherMessage
import com.calmevo.video_common_ui.CollaborationViewModel.Configuration
import com.calmevo.video_sdk.call.viewmodel.BaseViewModel
import com.calmevo.video_sdk.chat.conversation.model.ConversationState
import com.calmevo.video_sdk.chat.conversation.model.Message
import com.calmevo.video_sdk.common.immutablecollections.ImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale
import com.calmevo.video.conversation.Message as ChatMessage

/**
 * The chat screen's state: the messages of the conversation's chat with [userId], and the
 * messages typed on the screen sent to it.
 */
internal class ChatViewModel(configure: suspend () -> Configuration, userId: String) :
    BaseViewModel<ConversationState>(configure) {

    private val chat = conversation.map { it.create(userId).getOrThrow() }.shareIn(viewModelScope, SharingStarted.Eagerly, 1)

    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Holds the state flows of the messages of the latest list; replaced with each list.
    private var messagesScope = newMessagesScope()

    private fun newMessagesScope() = CoroutineScope(viewModelScope.coroutineContext + Job(viewModelScope.coroutineContext[Job]))

    init {
        // The chat gives its messages newest first; the conversation shows them oldest first.
        chat.flatMapLatest { it.messages }
            .onEach { messages ->
                messagesScope.cancel()
                messagesScope = newMessagesScope()
                _uiState.value = ConversationState(ImmutableList(messages.list.reversed().map { it.toUi() }))
            }
            .launchIn(viewModelScope)
    }

    /** Sends [text] to the chat (off the main thread: adding waits until the chat lists the message). */
    fun send(text: String) {
        viewModelScope.launch(Dispatchers.IO) { chat.first().add(ChatMessage.Content.Text(text)) }
    }

    /** Tells the other participants that the local user is typing. */
    fun typing() {
        viewModelScope.launch { chat.first().participants.value.me?.typing() }
    }

    override fun initialState(): ConversationState = ConversationState()

    private fun ChatMessage.toUi(): Message {
        val text = when (val content = content) {
            is ChatMessage.Content.Text -> content.message
        }
        val time = timeFormat.format(creationDate)
        return if (this is OtherMessage) {
            Message.OtherMessage(creator.userId, id, text, time)
        } else {
            Message.MyMessage(id, text, time, state.map(::toUi).stateIn(messagesScope, SharingStarted.WhileSubscribed(), toUi(state.value)))
        }
    }

    private fun toUi(state: ChatMessage.State): Message.State = when (state) {
        ChatMessage.State.Created, ChatMessage.State.Sending -> Message.State.Sending
        ChatMessage.State.Sent -> Message.State.Sent
        ChatMessage.State.Received -> Message.State.Received
        ChatMessage.State.Read -> Message.State.Read
    }

    companion object {
        /**
         * Provides the chat view model factory
         *
         * @param configure configuration provider
         * @param userId the user to chat with
         */
        fun provideFactory(configure: suspend () -> Configuration, userId: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(configure, userId) as T
            }
    }
}

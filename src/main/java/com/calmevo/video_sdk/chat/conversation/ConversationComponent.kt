/*
 * Renders a conversation as a message list above an input row. Each message is compared with its
 * neighbours by sender, so the items know where a run from one sender starts and ends. The draft
 * text lives in this component and survives recreation through rememberSaveable. It is cleared as
 * soon as it has been handed to onMessageSend.
 */
package com.calmevo.video_sdk.chat.conversation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.chat.conversation.model.ConversationState
import com.calmevo.video_sdk.chat.conversation.model.Message
import com.calmevo.video_sdk.chat.conversation.model.mock.mockConversationElements
import com.calmevo.video_sdk.chat.conversation.view.item.MyMessageItem
import com.calmevo.video_sdk.chat.conversation.view.item.OtherMessageItem
import com.calmevo.video_sdk.common.immutablecollections.ImmutableList

/**
 * The conversation: its messages (names from [participantsDetails], user id to display name), a
 * text field and a send button that passes the text to [onMessageSend]. [onTyping] is called on
 * each edit, [onFetchMessages] once when the conversation is first shown.
 */
@Composable
internal fun ConversationComponent(
    uiState: ConversationState,
    participantsDetails: Map<String, String>? = null,
    title: String? = null,
    onMessageSend: (String) -> Unit = { },
    onTyping: () -> Unit = { },
    onFetchMessages: () -> Unit = { },
    lazyListState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier
) {
    // Keyed on Unit, the effect runs once when the component enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onFetchMessages() }
    var text by rememberSaveable { mutableStateOf("") }
    Column(modifier = modifier) {
        if (title != null) Text(text = title, style = MaterialTheme.typography.h6, modifier = Modifier.padding(8.dp))
        val elements = uiState.elements
        LazyColumn(state = lazyListState, modifier = Modifier.weight(1f)) {
            // Items are keyed by message id, so they keep their state and position when messages
            // are added. Ids must be unique within the list, because LazyColumn rejects duplicate
            // keys.
            itemsIndexed(elements, key = { _, message -> message.id }) { index, message ->
                val isFirst = elements.getOrNull(index - 1)?.sender() != message.sender()
                // A missing neighbour reads as a null sender. With senders a, a, b: item 0 is
                // first because nothing precedes it, item 1 is last because b follows it, and item
                // 2 is both first and last.
                val isLast = elements.getOrNull(index + 1)?.sender() != message.sender()
                // Other people's messages take their display name from participantsDetails by user
                // id. A missing map or a missing entry passes null to the item.
                when (message) {
                    is Message.OtherMessage -> OtherMessageItem(message, isFirst, isLast, participantsDetails?.get(message.userId))
                    is Message.MyMessage -> MyMessageItem(message, isFirst, isLast)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            // Each edit updates the draft and then calls onTyping, so onTyping fires on every
            // change, deletions included.
            TextField(
                value = text,
                onValueChange = {
                    text = it
                    onTyping()
                },
                placeholder = { Text(text = stringResource(id = R.string.calmevo_chat_message_hint)) },
                modifier = Modifier.weight(1f)
            )
            // The button is disabled while the text is empty or whitespace only, but the text is
            // sent untrimmed and the field is emptied right after the callback.
            TextButton(
                onClick = {
                    onMessageSend(text)
                    text = ""
                },
                enabled = text.isNotBlank()
            ) {
                Text(text = stringResource(id = R.string.calmevo_chat_send))
            }
        }
    }
}

/**
 * Only other people's messages carry a sender id. Every MyMessage maps to null, so consecutive
 * messages of mine group as one sender.
 */
private fun Message.sender(): String? = (this as? Message.OtherMessage)?.userId

@Preview
@Composable
internal fun ConversationComponentPreview() {
    Surface(color = MaterialTheme.colors.surface) {
        // Passes every argument by position: an empty ConversationState, no names, no title and
        // no-op callbacks.
        ConversationComponent(ConversationState(), null, null, { }, { }, { }, rememberLazyListState(), Modifier.fillMaxSize())
    }
}

@Preview
@Composable
internal fun ConversationComponentEmptyPreview() {
    Surface(color = MaterialTheme.colors.surface) {
        // Previews the empty case with an explicitly empty ImmutableList.
        ConversationComponent(ConversationState(ImmutableList(emptyList())), modifier = Modifier.fillMaxSize())
    }
}

@Preview
@Composable
internal fun ConversationComponentMessagesPreview() {
    Surface(color = MaterialTheme.colors.surface) {
        // Previews a filled conversation from the mock elements, which shows the grouping by
        // sender.
        ConversationComponent(ConversationState(mockConversationElements), modifier = Modifier.fillMaxSize())
    }
}

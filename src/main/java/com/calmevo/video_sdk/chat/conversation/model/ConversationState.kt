package com.calmevo.video_sdk.chat.conversation.model

import com.calmevo.video_sdk.common.immutablecollections.ImmutableList
import com.calmevo.video_sdk.common.uistate.UiState

/**
 * What the conversation shows: its messages, oldest first.
 */
data class ConversationState(val elements: ImmutableList<Message> = ImmutableList(emptyList())) : UiState

package com.calmevo.video_sdk.chat.conversation.model.mock

import com.calmevo.video_sdk.chat.conversation.model.Message
import com.calmevo.video_sdk.common.immutablecollections.ImmutableList
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Sample messages for the conversation previews.
 */
val mockConversationElements = ImmutableList(
    listOf(
        Message.OtherMessage("userId1", "id1", "Lorem ipsum dolor sit amet, consectetur adipiscing elit.", "15:00"),
        Message.MyMessage("id2", "Sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.", "15:01", MutableStateFlow(Message.State.Read))
    )
)

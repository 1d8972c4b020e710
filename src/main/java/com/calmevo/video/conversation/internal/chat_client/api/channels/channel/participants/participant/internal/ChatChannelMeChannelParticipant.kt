/*
 * The local user's participant, whose typing() writes Started straight into the inherited typing
 * flow that events exposes.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal

import com.calmevo.video.conversation.ChatParticipant

internal class ChatChannelMeChannelParticipant(
    id: String,
    channelId: String
) : BaseChatParticipant(id, channelId), ChatParticipant.Me {

    override fun typing() {
        mutableTypingFlow.value = ChatParticipant.Event.Typing.Started
    }
}

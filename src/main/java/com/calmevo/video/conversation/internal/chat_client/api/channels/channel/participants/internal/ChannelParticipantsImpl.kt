/*
 * Builds a channel's participant set from plain user ids: the local user becomes the Me
 * participant, each other id an ordinary participant, all tied to the same channel, and the local
 * user is always reported as creator.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.internal

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.ChatParticipants
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.BaseChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.ChatChannelMeChannelParticipant

internal class ChannelParticipantsImpl(
    userId: String,
    otherUserIds: List<String>,
    channelId: String
) : ChatParticipants {

    override val me: ChatParticipant.Me = ChatChannelMeChannelParticipant(userId, channelId)

    override val others: List<ChatParticipant> = otherUserIds.map { BaseChatParticipant(it, channelId) }

    /**
     * Me is appended after the others.
     */
    override val list = others.plus(me)

    override fun creator(): ChatParticipant = me
}

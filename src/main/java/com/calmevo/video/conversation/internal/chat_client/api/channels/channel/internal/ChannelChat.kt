package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal

import com.calmevo.video.conversation.Chat
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.ParticipantsWithMe

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Represents a [Chat] which can be also observed in its participating users.
 */
internal interface ChannelChat : Chat {
    /**
     * Mutable state holding the participants, so observers see membership changes.
     */
    override val participants: MutableStateFlow<ParticipantsWithMe>
}

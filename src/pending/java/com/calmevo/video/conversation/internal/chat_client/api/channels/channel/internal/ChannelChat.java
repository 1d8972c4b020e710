package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal;

import com.calmevo.video.conversation.Chat;

import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * Represents a [Chat] which can be also observed in its participating users.
 */
public interface ChannelChat extends Chat {
    /**
     * Mutable state holding the participants, so observers see membership changes.
     */
    MutableStateFlow getParticipants();
}

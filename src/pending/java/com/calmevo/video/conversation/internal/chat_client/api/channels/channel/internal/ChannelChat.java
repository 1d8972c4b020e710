package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal;

import com.calmevo.video.conversation.Chat;

import flow.MutableZoomState;

/**
 * Represents a [Chat] which can be also observed in its participating users.
 */
public interface ChannelChat extends Chat {
    /**
     * Mutable state holding the participants, so observers see membership changes.
     */
    MutableZoomState getParticipants();
}

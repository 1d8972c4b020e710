/*
 * Participant set built from existing participant objects, where the local user may be absent, in
 * which case list holds only the others.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal

import com.calmevo.video.conversation.ChatParticipants

internal class ParticipantsWithMe(
    me: ChatChannelMeChannelParticipant?,
    others: List<BaseChatParticipant>
) : ChatParticipants {

    override val me: ChatChannelMeChannelParticipant? = me

    override val others: List<BaseChatParticipant> = others

    // Me comes first when present
    override val list = (me?.let { listOf(it).plus(others) }) ?: others

    /**
     * Always null, even when me is present.
     */
    override fun creator(): BaseChatParticipant? = null
}

package com.calmevo.video.conversation

import com.calmevo.video.Participants

/**
 * The participants of the chat
 */
interface ChatParticipants : Participants {

    /**
     * All the participants of the chat
     */
    override val list: List<ChatParticipant>

    /**
     * The participants of the chat except for me
     */
    override val others: List<ChatParticipant>

    /**
     * The creator of the chat
     */
    override fun creator(): ChatParticipant?

    /**
     * The chat participant 'Me'
     */
    override val me: ChatParticipant.Me?
}

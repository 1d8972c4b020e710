/*
 * Turns a presence event from the network model into a participant state, keeping a last-login
 * date only for offline users.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresence
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresenceEvent
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import java.util.Date

internal fun UserPresenceEvent.toChatParticipantState() : ChatParticipant.State {
    // A missing lastAccess and one that fails to parse both leave the date null instead of
    // throwing.
    var lastLoginDate: Date? = lastAccess?.let {
        runCatching {
            ChatTimeUtils.parseDate(it)
        }.getOrNull()
    }
    if (lastLoginDate == null && presence == UserPresence.ONLINE) {
        lastLoginDate = runCatching {
            ChatTimeUtils.parseDate(ChatTimeUtils.currentTimestamp())
        }.getOrNull()
    }
    // The when has no else, so it must cover every UserPresence value; online drops the date,
    // offline with no date becomes Never.
    return when (presence) {
        UserPresence.OFFLINE -> ChatParticipant.State.Joined.Offline(
            lastLogin = if (lastLoginDate != null) ChatParticipant.State.Joined.Offline.LastLogin.At(
                lastLoginDate
            ) else ChatParticipant.State.Joined.Offline.LastLogin.Never
        )
        UserPresence.ONLINE -> ChatParticipant.State.Joined.Online
    }
}

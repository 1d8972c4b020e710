/*
 * Adds two nullable coroutine handles to any Chat as extension properties and builds a participant
 * key for a channel. Each backing FieldProperty gets a function object that returns null for every
 * Chat.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal

import com.calmevo.video.conversation.Chat
import com.calmevo.video_utils.FieldProperty
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

private val syncMessagesWithRemoteJobProperty = FieldProperty<Chat, Job?>(SyncMessagesJobGetter)

private val subscribeToRemoteJobProperty = FieldProperty<Chat, Deferred<*>?>(SubscribeToRemoteJobGetter)

internal var Chat.syncMessagesWithRemoteJob: Job? by syncMessagesWithRemoteJobProperty

internal var Chat.subscribeToRemoteJob: Deferred<*>? by subscribeToRemoteJobProperty

/**
 * Sorting before joining makes the key independent of participant order: user ids "b" and "a" both
 * give "a#b".
 */
internal fun ChannelImpl.joinParticipantUserIds() = participants
    .value
    .list
    .map { it.userId }
    .sorted()
    .joinToString("#")

private object SyncMessagesJobGetter : (Chat) -> Job? {
    override fun invoke(p1: Chat): Job? = null
}

private object SubscribeToRemoteJobGetter : (Chat) -> Deferred<*>? {
    override fun invoke(p1: Chat): Deferred<*>? = null
}

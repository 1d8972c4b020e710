/*
 * Holds the in-memory channel list as the latest value of a shared flow, which findChannel,
 * findChannelById and the creation methods read through replayCache. Lookups that find a channel
 * start its sending and then drop it from the list on the channel's own scope. Creations append a
 * new channel under the same lock. Fetch requests travel separately: requestFetch emits them and
 * whoever collects observeFetchRequests serves them. emitChannels replaces the whole list.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.internal

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelChat
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.NamedChannel
import com.calmevo.video.conversation.internal.chat_client.api.user.ChatUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import java.util.UUID

internal class ChannelRepository(
    var loggedUserId: String?,
    val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) {

    /**
     * Replay 1 keeps the current list readable, and DROP_OLDEST means tryEmit in updateChannels
     * never fails.
     */
    private val mutableChannels = MutableSharedFlow<List<ChannelImpl>>(1, 1, BufferOverflow.DROP_OLDEST)
    val channels: SharedFlow<List<ChannelImpl>> = mutableChannels
    /**
     * With no replay and no buffer, emit waits for subscribers to receive, and a request emitted
     * while nobody collects is lost.
     */
    private val mutableFetchRequests = MutableSharedFlow<ChannelsFetchRequest>(0)
    private val fetchRequests: SharedFlow<ChannelsFetchRequest> = mutableFetchRequests

    /**
     * Reads as an empty list until the first emission.
     */
    private val currentChannels: List<ChannelImpl>
        get() = mutableChannels.replayCache.firstOrNull() ?: listOf()

    private val channelsLock = Any()

    // Reading the list and emitting the changed one happen under one lock, so a lookup's removal
    // and a creation's addition on other threads can't overwrite each other.
    private fun updateChannels(change: (List<ChannelImpl>) -> List<ChannelImpl>) {
        synchronized(channelsLock) { mutableChannels.tryEmit(change(currentChannels)) }
    }

    fun findChannel(user: ChatUser): ChannelImpl? {
        // Matches only channels whose other participants are exactly this one user.
        val usersList = listOf(user).map { it.id }.sorted()
        val channel = currentChannels.firstOrNull { usersList == it.participants.value.others.map { user -> user.userId }.sorted() }
        // Starting and removal run asynchronously, so the channel can still appear in the list
        // just after this returns.
        channel?.scope?.launch {
            channel.startSending()
            updateChannels { it.minus(channel) }
        }
        return channel
    }

    fun findOrCreateChannel(user: ChatUser): ChannelImpl {
        require(loggedUserId != null) { "Cannot create channel when logged out." }
        // A channel with oneself is rejected.
        require(user.id != loggedUserId)

        val usersList = listOf(user).map { it.id }.sorted()
        val channel = currentChannels.firstOrNull { usersList == it.participants.value.others.map { user -> user.userId }.sorted() }

        // A new channel gets a random id and only the given user as participant.
        return channel ?: ChannelImpl(UUID.randomUUID().toString(), loggedUserId!!, listOf(user).map { it.id }, scope).also {
            updateChannels { channels -> channels.plus(it) }
        }
    }

    fun findChannelById(id: String): ChannelImpl? {
        val channel = currentChannels.firstOrNull { it.id == id }
        channel?.scope?.launch {
            channel.startSending()
            updateChannels { it.minus(channel) }
        }
        return channel
    }

    fun findOrCreateChannelByUsers(users: List<ChatUser>, friendlyName: String, id: String): ChannelImpl {
        require(loggedUserId != null) { "Cannot create channel when logged out." }
        require(!users.map { it.id } .contains(loggedUserId))

        // Matches only by id, so an existing channel is returned even if its users or name differ
        // from the arguments.
        return currentChannels.firstOrNull { it.id == id } ?:
        NamedChannel(id, friendlyName, id, loggedUserId!!, users.map { it.id }, scope).also {
            updateChannels { channels -> channels.plus(it) }
        }
    }

    /**
     * The completion is only forwarded inside the request, and nothing here invokes it.
     */
    fun requestFetch(count: Int, completion: (Any?) -> Unit) {
        scope.launch {
            mutableFetchRequests.emit(ChannelsFetchRequest(count, completion))
        }
    }

    fun observeFetchRequests(): SharedFlow<ChannelsFetchRequest> = fetchRequests

    suspend fun emitChannels(channels: List<ChannelImpl>) {
        mutableChannels.emit(channels)
    }
}

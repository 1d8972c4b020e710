/*
 * Keeps socket subscriptions for a channel and for a participant's presence in line with local
 * interest and the connection state. Each sync function collects the network service's state flow.
 * On Connected it starts collecting a local signal: messagesSubscriptionCount for channels, or a
 * per-user map of channel flags for presence. It then sends SUB or UNSUB through subscribeSocket.
 * On Disconnected it cancels the pending deferred and clears its local subscribed flag, so the
 * next Connected sends SUB again.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Chat
import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.subscribeToRemoteJob
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.BaseChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.user.ChatUser
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelDetailsRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SocketSubscriptionEntity
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SocketSubscriptionRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SocketSubscriptionType
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.ChatNetworkService
import com.calmevo.video_networking.connector.Connector.State
import com.calmevo.video_utils.FieldProperty
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.coroutines.resume

/**
 * Per-participant job slot held through FieldProperty, which starts as null.
 */
internal var BaseChatParticipant.receiveTypingFromRemoteJob: Job? by FieldProperty { null }

internal var BaseChatParticipant.receivePresenceFromRemoteJob: Job? by FieldProperty { null }

/**
 * Suspends until the channel state is known. A successful request is followed by a channel-details
 * fetch whose callback resumes the continuation. A failed SUB resumes with null, and a failed
 * UNSUB resumes nothing here.
 */
private suspend fun sendChannelSubscription(
    chatNetworkService: ChatNetworkService,
    type: SocketSubscriptionType,
    channelId: String
) = suspendCancellableCoroutine<RemoteChannel?> { continuation ->
    chatNetworkService.sendSubscription(
        type = type,
        socketSubscriptionEntity = SocketSubscriptionEntity.CHANNEL,
        subscriptions = listOf(channelId)
    ) { result ->
        if (result.isSuccess)
            chatNetworkService.getChannelDetails(
                GetChannelDetailsRequest(channelId),
                ChannelDetailsCallback(type, continuation)
            )
        else if (type != SocketSubscriptionType.UNSUB)
            continuation.takeIf { cont -> cont.isActive }?.resume(null)
    }
}

/**
 * Packs type, entity and ids into one SocketSubscriptionRequest, so callers pass them as named
 * arguments.
 */
private fun ChatNetworkService.sendSubscription(
    type: SocketSubscriptionType,
    socketSubscriptionEntity: SocketSubscriptionEntity,
    subscriptions: List<String>,
    callback: (Result<Any?>) -> Unit
) = subscribeSocket(
    SocketSubscriptionRequest(type, socketSubscriptionEntity, subscriptions),
    callback
)

/**
 * Participants with the same userId share one ChatUser from ChatSubscriptionManager. Its
 * subscriptionMap (channelId to has-subscribers) and subscriptionJob coordinate presence across
 * channels. Only a connect that finds no subscriptionJob starts collecting the map.
 */
internal fun BaseChatParticipant.syncParticipantPresence(
    chatServiceAPI: ChatNetworkService,
    logger: PriorityLogger?,
    scope: CoroutineScope
) {
    // Records what this participant last requested, so an UNSUB is skipped when no SUB is
    // outstanding. It is cleared on connection loss.
    var subscribed = false
    // runBlocking blocks the calling thread until the suspending registration returns.
    val user = runBlocking { ChatSubscriptionManager.registerUser(userId) }

    // This channel's map entry is true while it has more than zero subscribers, e.g. a count of 2
    // stores true and 0 stores false.
    getSubscriberCount()
        .onEach { subscribers ->
            user.subscriptionMap.emit(user.subscriptionMap.value.apply { put(channelId, subscribers > 0) })
        }
        .launchIn(scope)

    val subscribe = {
        if (user.subscriptionJob == null) {
            // The deferred also serves as the user's subscriptionJob marker, and
            // PresenceSubscriptionCallback completes it with the participant's state.
            val deferred = CompletableDeferred<ChatParticipant.State?>()
            user.subscriptionJob = deferred
            user.subscriptionMap
                .onEach { subscriptionMap ->
                    val type =
                        if (subscriptionMap.values.any { subscribed -> subscribed }) SocketSubscriptionType.SUB
                        else SocketSubscriptionType.UNSUB

                    // SUB if any entry is true, e.g. {a=false, b=true}. With {a=false, b=false}
                    // and nothing subscribed, no UNSUB is sent.
                    if (!subscribed && type == SocketSubscriptionType.UNSUB) return@onEach
                    subscribed = type == SocketSubscriptionType.SUB
                    chatServiceAPI.sendSubscription(
                        type = type,
                        socketSubscriptionEntity = SocketSubscriptionEntity.USER,
                        subscriptions = listOf(userId),
                        callback = PresenceSubscriptionCallback(logger, type, this, deferred, scope)
                    )
                }
                .launchIn(scope)
        }
    }

    // Connected starts the collector. Disconnected or Connecting clears the user's job and this
    // flag, so the next Connected re-sends SUB.
    chatServiceAPI.state.observeConnectionState(
        user = user,
        onConnectionEstablished = subscribe,
        onConnectionLost = { subscribed = false },
        scope = scope
    )
}

/**
 * Maps each connection state onto the two callbacks and ignores all other states.
 */
private fun Flow<State>.observeConnectionState(
    user: ChatUser,
    onConnectionEstablished: () -> Unit,
    onConnectionLost: () -> Unit,
    scope: CoroutineScope
) {
    onEach { connectionState ->
        when (connectionState) {
            State.Connected -> onConnectionEstablished()
            is State.Disconnected, is State.Connecting -> {
                runBlocking {
                    user.subscriptionJob?.cancel()
                    // Clearing the job lets the next onConnectionEstablished create a new one.
                    user.subscriptionJob = null
                }
                onConnectionLost()
            }

            else -> Unit
        }
    }.launchIn(scope)
}

/**
 * The receiver must be a ChannelImpl, or the cast throws. Returns the CompletableDeferred held in
 * subscribeToRemoteJob, which completes with the channel details from the first successful SUB.
 */
internal suspend fun Chat.syncChannelSubscription(
    channelId: String,
    chatNetworkService: ChatNetworkService,
    scope: CoroutineScope
): Job {
    val channel = this as ChannelImpl
    var subscribed = false
    var syncJob: Job? = null

    // Sends a request only when the wanted state changes. With subscribed=false, a count of 3
    // sends SUB; a later count of 5 returns early; a count of 0 then sends UNSUB.
    fun subscribe(deferred: CompletableDeferred<RemoteChannel?>?) {
        val subscriptionType = if (channel.messagesSubscriptionCount.value > 0) SocketSubscriptionType.SUB
        else SocketSubscriptionType.UNSUB

        if (!subscribed && subscriptionType == SocketSubscriptionType.UNSUB) return
        if (subscribed && subscriptionType == SocketSubscriptionType.SUB) return
        // Set before the request is sent, so quick count changes compare against the last
        // requested state rather than the server's reply.
        subscribed = subscriptionType == SocketSubscriptionType.SUB

        scope.launch {
            // runCatching keeps a failing request from propagating into scope.
            runCatching {
                // return if the deferred is no longer active
                if (deferred != null && !deferred.isActive) return@launch
                val response = sendChannelSubscription(chatNetworkService, subscriptionType, channelId)
                // complete only takes effect once, so later responses don't change the returned
                // value.
                deferred?.complete(response)
            }
        }
    }

    // Cancels the old deferred first, so launches still pending for it return at the isActive
    // check.
    fun resubscribe() {
        subscribeToRemoteJob?.cancel()
        syncJob?.cancel()
        val deferred = CompletableDeferred<RemoteChannel?>()
        subscribeToRemoteJob = deferred

        // subscribe reads the count through value, so the emitted number itself is unused.
        syncJob = channel.messagesSubscriptionCount
            .onEach { subscriptions ->
                subscribe(deferred = deferred)
            }.launchIn(scope)
    }

    chatNetworkService.state
        .onEach { connectionState ->
            when (connectionState) {
                State.Connected -> {
                    resubscribe()
                    // This call runs with the new deferred before the collector's first emission.
                    // It sets subscribed, so that emission returns early instead of sending a
                    // second SUB.
                    subscribe(deferred = subscribeToRemoteJob as CompletableDeferred<RemoteChannel?>?)
                }

                is State.Disconnected -> {
                    // Only Disconnected resets this state; Connecting leaves the collector and
                    // deferred running.
                    syncJob?.cancel()
                    subscribeToRemoteJob?.cancel()
                    subscribeToRemoteJob = null
                    subscribed = false
                }

                else -> Unit
            }
        }.launchIn(scope)

    // resubscribe has just assigned subscribeToRemoteJob, which the non-null assertion below
    // relies on.
    resubscribe()
    return subscribeToRemoteJob!!
}

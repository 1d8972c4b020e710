/*
 * Mirrors typing state between chat participants and the remote channel. The local participant's
 * Started events are throttled and sent through the socket service, with Idle scheduled
 * afterwards. Each other participant turns matching remote events into Started, then Idle after
 * five seconds with no further events. Each sync function cancels the job stored on the
 * participant before storing a new one, so calling it again replaces the listener rather than
 * adding one.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.ChatParticipants
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.BaseChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.ChatChannelMeChannelParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.syncTypingWithRemoteJob
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendTypingRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.ChatNetworkService
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.ChannelSocketService
import com.calmevo.video_utils.logging.PriorityLogger
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Shared by every call and backed by one thread, so work launched on meScope runs one piece at a
 * time and the variables captured in syncMeTyping are not touched concurrently.
 */
private val meTypingDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

internal fun ChatParticipants.syncParticipantsTyping(
    remoteChannelId: String,
    chatServiceAPI: ChatNetworkService,
    logger: PriorityLogger?,
    scope: CoroutineScope
) {
    // Throws ClassCastException if me is not a ChatChannelMeChannelParticipant.
    val me = this.me as ChatChannelMeChannelParticipant
    // Only the local participant runs on the single-thread dispatcher; the others use the caller's
    // scope.
    val meScope = CoroutineScope(meTypingDispatcher)
    me.syncMeTyping(remoteChannelId, chatServiceAPI, logger, meScope)
    // sync all other participants
    others.forEach { other ->
        (other as BaseChatParticipant).syncOtherTyping(remoteChannelId, chatServiceAPI, scope)
    }
}

internal fun ChatChannelMeChannelParticipant.syncMeTyping(
    remoteChannelId: String,
    channelAPI: ChannelSocketService,
    logger: PriorityLogger? = null,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    typingDelay: Long = 500,
): Job {
    // cancel previous job if it exists
    syncTypingWithRemoteJob?.cancel()

    // Starts at zero, so the first Started event always passes the delay check.
    var lastTypingSentTimestamp: Long = 0L
    var emitIdleJob: Job? = null

    syncTypingWithRemoteJob = events.onEach { event ->
        if (event !is ChatParticipant.Event.Typing.Started) return@onEach
        val timestamp = System.currentTimeMillis()
        // With typingDelay 500, a Started at 1200 ms after one sent at 1000 ms is not forwarded;
        // Idle is instead scheduled 300 ms later, when the window ends.
        val isDelayExpired = (timestamp - lastTypingSentTimestamp) >= typingDelay

        if (!isDelayExpired) {
            // if typing event is sent before delay is expired, launch a job to emit an idle event after delay
            scope.launch {
                delay(typingDelay - (timestamp - lastTypingSentTimestamp))
                emitEvent(ChatParticipant.Event.Typing.Idle)
            }
            return@onEach
        }

        // Only forwarded events move the window, so the throttle counts from the last request
        // sent, not the last Started event seen.
        lastTypingSentTimestamp = timestamp
        emitEvent(ChatParticipant.Event.Typing.Started)
        // cancel previous idle job if it exists
        emitIdleJob?.cancel()
        // launch a new job to emit an idle event after 5 seconds
        emitIdleJob = scope.launch {
            delay(5000L)
            emitEvent(ChatParticipant.Event.Typing.Idle)
        }
        // The request runs with a callback; its result only decides which log line is written, and
        // the idle timer above runs either way.
        channelAPI.sendTyping(SendTypingRequest(remoteChannelId)) { result ->
            if (result.isSuccess)
                logger?.verbose("syncTypingWithRemote", "Successfully sent typing event for user ${userId} to channel $remoteChannelId")
            else
                logger?.error("syncTypingWithRemote", "Unable to send typing event for user ${userId} to channel $remoteChannelId with error ${result.exceptionOrNull() ?: "unknown error"}")
        }
    }.launchIn(scope)

    // emit idle event when typing job is cancelled
    syncTypingWithRemoteJob!!.invokeOnCompletion {
        // Runs on normal completion and on cancellation, including when a later call cancels this
        // job, so the participant ends Idle.
        scope.launch {
            emitEvent(ChatParticipant.Event.Typing.Idle)
        }
    }

    return syncTypingWithRemoteJob!!
}

internal fun BaseChatParticipant.syncOtherTyping(
    remoteChannelId: String,
    chatServiceAPI: ChatNetworkService,
    scope: CoroutineScope
) {
    // cancel previous job if it exists
    receiveTypingFromRemoteJob?.cancel()

    // Holds this listener's pending Idle timer; cancelling it on each event keeps at most one
    // pending.
    var job: Job? = null

    receiveTypingFromRemoteJob = chatServiceAPI.events.onEach { event ->
        if (event.channelId != remoteChannelId) return@onEach
        if (event.userId != userId) return@onEach
        // cancel previous job if it exists
        job?.cancel()
        emitEvent(ChatParticipant.Event.Typing.Started)
        // launch a new job to emit an idle event after 5 seconds
        job = scope.launch {
            delay(5000L)
            emitEvent(ChatParticipant.Event.Typing.Idle)
        }
    }.launchIn(scope)
}

/*
 * Handles the socket response to a presence SUB or UNSUB sent for one participant. A success is
 * logged. If the payload is a list of UserPresenceEvent holding the participant's userId, that
 * event is turned into a participant state inside scope. The state is emitted on the participant
 * and completes the shared deferred. A failure is logged and completes the deferred exceptionally
 * with the same message.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.ChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.BaseChatParticipant
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.toChatParticipantState
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SocketSubscriptionType
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresenceEvent
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal class PresenceSubscriptionCallback(
    private val logger: PriorityLogger?,
    private val type: SocketSubscriptionType,
    private val participant: BaseChatParticipant,
    private val deferred: CompletableDeferred<ChatParticipant.State?>,
    private val scope: CoroutineScope
) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        if (result.isSuccess) {
            logger?.verbose(
                tag = "user presence subscription",
                message = "Socket ${if (type == SocketSubscriptionType.SUB) "subscription" else "unsubscription"} for user ${participant.userId} on channel ${participant.channelId} completed successfully."
            )

            (result.getOrNull() as List<UserPresenceEvent>?)?.find { userPresenceEvent ->
                userPresenceEvent.userId == participant.userId
            }?.let { userPresenceEvent ->
                scope.launch {
                    participant.emitState(userPresenceEvent.toChatParticipantState())
                    // complete takes effect only once, so later presence responses still reach the
                    // participant through emitState but leave the deferred's value unchanged.
                    deferred.complete(userPresenceEvent.toChatParticipantState())
                }
            }
        } else {
            "Socket ${if (type == SocketSubscriptionType.SUB) "subscription" else "unsubscription"} for user ${participant.userId} on channel ${participant.channelId} completed with error ${result.exceptionOrNull()?.message ?: "Unknown error"}."
                .also {
                    logger?.verbose("user presence subscription", it)
                    // Because this is a CancellationException, the deferred ends up cancelled
                    // rather than failed, and awaiting it throws this exception with the logged
                    // text.
                    deferred.completeExceptionally(CancellationException(it))
                }
        }
    }
}

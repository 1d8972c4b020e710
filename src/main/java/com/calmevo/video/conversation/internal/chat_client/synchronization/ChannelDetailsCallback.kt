/*
 * Turns a channel-details callback into a resumed coroutine: success resumes the continuation with
 * the result cast to RemoteChannel, failure resumes it with null, and an UNSUB result is ignored.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SocketSubscriptionType
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ChannelDetailsCallback(
    private val type: SocketSubscriptionType,
    private val continuation: CancellableContinuation<RemoteChannel?>
) : (Result<Any>) -> Unit {

    override fun invoke(result: Result<Any>) {
        if (type == SocketSubscriptionType.UNSUB) return
        // The isActive check skips a cancelled or already resumed continuation, since resuming one
        // a second time would throw.
        continuation.takeIf { cont -> cont.isActive }?.run {
            if (result.isSuccess) resume(result.getOrThrow() as RemoteChannel)
            else resume(null)
        }
    }
}

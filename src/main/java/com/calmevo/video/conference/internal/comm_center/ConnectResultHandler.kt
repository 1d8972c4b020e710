/*
 * Completes the connection deferred at most once with the outcome of a connect attempt.
 */
package com.calmevo.video.conference.internal.comm_center

import com.calmevo.video.User
import com.calmevo.video.map
import com.calmevo.video_networking.connector.ConnectedUser
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CancellationException

internal class ConnectResultHandler(val deferred: CompletableDeferred<Result<User>>): (Result<ConnectedUser>) -> Unit {
    override fun invoke(result: Result<ConnectedUser>) {
        // Later results are ignored. A failure cancels the deferred with the error's message, so
        // awaiting callers get a CancellationException, while success completes it with the mapped
        // User.
        if (deferred.isCompleted) return
        result.onFailure { deferred.cancel(CancellationException(it.message)) }
        result.onSuccess { deferred.complete(Result.success(it.map())) }
    }
}

package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.State
import com.calmevo.video.User
import com.calmevo.video.conference.internal.CollaborationConference
import com.calmevo.video.utils.extensions.awaitResult
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_networking.connector.ConnectedUser
import com.calmevo.video_networking.connector.Connector
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.Date

/**
 * Binds the [conference] to the CommCenter [CallClientInstance].
 * @param accessLink the given access link.
 * @param conference the collaboration conference.
 * @param scope the coroutine scope.
 */
internal fun CallClientInstance.connectWithAccessLink(
    accessLink: String,
    conference: CollaborationConference,
    scope: CoroutineScope
): CompletableDeferred<Result<User>> {
    // This deferred is finished only by ConnectResultHandler, and only by the first connect
    // result.
    val deferred = CompletableDeferred<Result<User>>()
    this.bindConference(
        deferred,
        { this.connect(accessLink) },
        conference,
        scope
    )
    return deferred
}

/**
 * Binds the conference to the CommCenter [CallClientInstance].
 * @param userId the given user id.
 * @param accessTokenProvider the access token provider.
 * @param conference the collaboration conference.
 * @param scope the coroutine scope.
 */
internal fun CallClientInstance.connectWithTokenProvider(
    userId: String,
    accessTokenProvider: suspend (Date) -> Result<String>,
    conference: CollaborationConference,
    scope: CoroutineScope
): CompletableDeferred<Result<User>> {
    val deferred = CompletableDeferred<Result<User>>()
    bindConference(
        deferred,
        { connect(userId, accessTokenProvider) },
        conference, scope
    )

    return deferred
}

private fun CallClientInstance.bindConference(
    deferred: CompletableDeferred<Result<User>>,
    connect: () -> Deferred<ConnectedUser>,
    conference: CollaborationConference,
    scope: CoroutineScope
) {
    logger?.info(262144, message = "Bind Conference to communication center...")
    // Reacts to every conference state emission for as long as the scope lives.
    conference.state.onEach {
        when (it) {
            is State.Connecting.Companion -> {
                // Connecting only from Disconnected means repeated Connecting emissions don't
                // start a second connection.
                if (state.value is Connector.State.Disconnected)
                    // The result goes to ConnectResultHandler, which ignores it once the deferred
                    // has completed.
                    connect()
                        .awaitResult(ConnectResultHandler(deferred))
            }
            is State.Disconnecting.Companion -> disconnect()
            else -> Unit
        }
    }.launchIn(scope)
}

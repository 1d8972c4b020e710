/*
 * Mirrors the call client's connection state, and the combined chat and call synchronization, into
 * the collaboration's own state and synchronization values. Each binder starts a flow collection
 * in the given scope that runs until that scope is cancelled, and it writes every mapped value
 * into the collaboration. Two mappers translate connector types into the public State and
 * Synchronization types, one case at a time.
 */
package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.State
import com.calmevo.video.Synchronization
import com.calmevo.video.collaboration.internal.CalmevoCollaboration
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_networking.connector.Connector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.Date

internal fun CalmevoCollaboration.bindCollaborationStates(
    callClientInstance: CallClientInstance,
    scope: CoroutineScope
) {
    logger?.info(262144, message = "Bind Collaboration states and synchronization...")
    // Every emission of the client state overwrites the collaboration state, and no filtering is
    // done here.
    callClientInstance.state.onEach {
        logger?.info(262144, message = "Collaboration state changed...")
        logger?.debug(262144, message = "Collaboration state changed = $it")
        state.value = it.toState()
    }.launchIn(scope)
}

internal fun CalmevoCollaboration.bindSynchronization(
    callClientInstance: CallClientInstance,
    chatClientInstance: ChatClient,
    scope: CoroutineScope
) {
    // combine waits until both sources have emitted once, then emits on each change of either one,
    // always using the latest value of each.
    combine(
        chatClientInstance.synchronization,
        callClientInstance.synchronization,
        transform = { conversationSync, conferenceSync ->
            logger?.info(262144, message = "Collaboration conversation and/or conference synchronization changed...")
            logger?.debug(262144, message = "Collaboration conversation and/or conference synchronization changed=($conversationSync, $conferenceSync)")

            when {
                // In-progress on either side wins, so (InProgress, Completed) gives InProgress.
                // Two Completed values give Completed stamped with the current time, not with
                // either source's date, and any other pair, such as (NotActive, Completed), gives
                // NotActive.
                conversationSync is Connector.Synchronization.Active.InProgress || conferenceSync is Connector.Synchronization.Active.InProgress ->
                    Connector.Synchronization.Active.InProgress
                conversationSync is Connector.Synchronization.Active.Completed && conferenceSync is Connector.Synchronization.Active.Completed ->
                    Connector.Synchronization.Active.Completed(Date())
                else ->
                    Connector.Synchronization.NotActive
            }
        }
    ).onEach {
        logger?.info(262144, message = "Collaboration synchronization changed...")
        logger?.debug(262144, message = "Collaboration synchronization changed = $it")
        // The merged connector value is converted before it is stored, so the collaboration only
        // ever holds the public Synchronization type.
        synchronization.value = it.toSynchronization()
    }.launchIn(scope)
}

/**
 * The when has no else branch, so it must name every connector synchronization case, and NotActive
 * is matched as its companion object.
 */
private fun Connector.Synchronization.toSynchronization(): Synchronization = when (this) {
    is Connector.Synchronization.NotActive.Companion -> Synchronization.NotActive
    is Connector.Synchronization.Active.InProgress -> Synchronization.Active.InProgress
    is Connector.Synchronization.Active.Completed -> Synchronization.Active.Completed(date)
}

/**
 * Cases without a payload are matched as companion objects and map to singleton states, while the
 * rest carry their attempt count, reason or terms across.
 */
internal fun Connector.State.toState(): State = when (this) {
    is Connector.State.Disconnecting.Companion -> State.Disconnecting
    is Connector.State.Connected.Companion -> State.Connected
    is Connector.State.Connecting.Companion -> State.Connecting
    is Connector.State.Connecting.AuthenticationAttempted -> State.Connecting.AuthenticationAttempted(attempt)
    is Connector.State.Connecting.TermsAgreementRequired -> State.Connecting.TermsAgreementRequired(
        requiredTerms.map {
            // Each converted term copies the text fields and also keeps its connector original in
            // source.
            State.Connecting.TermsAgreementRequired.ConnectionTerms(
                name = it.name,
                titleFieldText = it.titleFieldText,
                bodyFieldText = it.bodyFieldText,
                agreeButtonText = it.agreeButtonText,
                disagreeButtonText = it.disagreeButtonText
            ).also { terms -> terms.source = it }
        }
    )
    is Connector.State.Connected.AuthenticationRefreshing -> State.Connected.AuthenticationRefreshing(attempt)
    is Connector.State.Disconnected.Companion -> State.Disconnected
    is Connector.State.Disconnected.Error.Unknown -> State.Disconnected.Error.Unknown(reason)
    is Connector.State.Disconnected.Error.EndOfSupport -> State.Disconnected.Error.EndOfSupport
    is Connector.State.Disconnected.Error.ExpiredCredentials -> State.Disconnected.Error.ExpiredCredentials
    is Connector.State.Disconnected.Error.InvalidCredentials -> State.Disconnected.Error.InvalidCredentials
    is Connector.State.Disconnected.Error.UnsupportedVersion -> State.Disconnected.Error.UnsupportedVersion
    is Connector.State.Disconnected.Error.UserInactive -> State.Disconnected.Error.UserInactive
}

/*
 * Mirrors the call client's connector state onto the conference state, converted with toState(),
 * for as long as the given scope is active.
 */
package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.conference.internal.CollaborationConference
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_networking.connector.Connector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal fun CallClientInstance.bindConferenceStates(conference: CollaborationConference, scope: CoroutineScope) {
    logger?.info(8192, message = "Bind Conference to communication center states...")
    // Skip the initial disconnected states, then mirror every distinct connector state
    state
        .dropWhile { it is Connector.State.Disconnected }
        .distinctUntilChanged()
        .onEach {
            logger?.info(8192, message = "Conference state changed...")
            logger?.debug(8192, message = "Conference state changed = $it")

            conference.state.value = it.toState()
        }
        .launchIn(scope)
}

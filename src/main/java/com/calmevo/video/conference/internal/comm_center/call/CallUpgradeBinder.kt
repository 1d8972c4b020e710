/*
 * Upgrades an audio-upgradable call once local video is enabled while the call is connected, by
 * combining the call state with the local participant's streams. When the call ends, the watcher
 * cancels its scope.
 */
package com.calmevo.video.conference.internal.comm_center.call

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallType
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.utils.logger.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.*
import com.calmevo.video.conference.Call as ConferenceCall

/**
 * Upgrades an audio upgradable call as soon as the local video gets enabled while the call is connected.
 */
internal fun Call.bindLegacyUpgradeFlow(phoneCall: PhoneCall, scope: CoroutineScope) {
    // Other call types return before anything is launched, so the scope stays active.
    if (options?.callType != CallType.AUDIO_UPGRADABLE) return
    logger?.info(16384, message = "Bind call legacy upgrade flow...")
    // Set on each connected emission and cleared after an upgrade, so later enabled events are
    // ignored until the next connected emission.
    var upgrading = false
    combine(
        phoneCall.state,
        phoneCall.callParticipants.transformLatest { participants -> emitAll(participants.me?.streams ?: emptyFlow()) }
    ) { state, streams -> state to streams }.takeWhile { it.first !is ConferenceCall.State.Disconnected.Ended }.filter {
        it.first is ConferenceCall.State.Connected
    }.onEach {
        upgrading = true
    }.map {
        it.second
    }.mapConcurrently {
        it.video
    }.filterNotNull().flatMapMerge { it.enabled }.filter {
        it && upgrading
    }.onEach {
        logger?.info(16384, message = "Upgrade call")
        upgradeCallType()
        upgrading = false
    }.onCompletion { scope.coroutineContext.cancel() }.launchIn(scope)
}

/**
 * Maps every element of each emitted iterable to a flow and merges the resulting flows.
 */
internal fun <T, R> Flow<Iterable<T>>.mapConcurrently(concurrency: Int = DEFAULT_CONCURRENCY, transform: suspend (T) -> Flow<R>): Flow<R> =
    flatMapMerge(concurrency) { values -> values.map { value -> transform(value) }.merge() }

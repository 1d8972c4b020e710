/*
 * Runs a once-per-second elapsed-time and time-to-live counter for each call the conference emits.
 * Each call's state is collected until the call is Ended. A Reconnecting state cancels the running
 * timer job, and a Connected state starts a new one that resumes from the call's last elapsed
 * value. Every collector runs in the caller's scope.
 */
package com.calmevo.video.conference.internal

import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.conference.Call
import com.calmevo.video.utils.logger.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

internal fun CallClientInstance.observeConferenceTimer(
    conference: CollaborationConference, scope: CoroutineScope
) {
    conference
        .call
        .onEach { call ->
            var timerJob: Job? = null
            // With no maximum duration the range runs to Long.MAX_VALUE, so the timer keeps
            // ticking until the call ends or its job is cancelled.
            val duration = call.callTime.maxDuration.value ?: Long.MAX_VALUE
            call.state
                .takeWhile { it !is Call.State.Disconnected.Ended }
                .onEach {
                    if (it is Call.State.Reconnecting) {
                        logger?.info(16384, message = "Pause call duration&timeToLive timer...")
                        timerJob?.cancel()
                    }
                    if (it is Call.State.Connected)
                        // Starting from the last emitted elapsed value means a pause during
                        // Reconnecting does not reset the count.
                        timerJob = startCallTimer(
                            call = call,
                            start = call.callTime.elapsed.value,
                            duration = duration,
                            scope = scope
                        )
                }
                .launchIn(scope)
        }
        .launchIn(scope)
}

private fun startCallTimer(call: PhoneCall, start: Long, duration: Long, scope: CoroutineScope): Job {
    logger?.info(16384, message = "Start call duration&timeToLive timer...")
    // This is read once when the timer starts, and remaining time is emitted only when a maximum
    // was set at that point.
    val hasMaxDuration = call.callTime.maxDuration.value != null
    // Ticks once per second until the call has ended; the last tick is always let through
    return (start..duration).asFlow()
        .takeWhile {
            it == duration || call.state.value !is Call.State.Disconnected.Ended
        }
        .onEach {
            if (hasMaxDuration) {
                if (it <= duration) {
                    // Example: with start 5 and duration 60, the timer emits remaining 55 and
                    // elapsed 5, waits a second, then emits 54 and 6, and so on until 0 and 60.
                    val callTimeLeft = duration - it
                    logger?.debug(16384, message = "Update call=$call timeToLive=$callTimeLeft")
                    call.callTime.remaining.emit(callTimeLeft)
                }
            }
            logger?.debug(16384, message = "Update call=$call duration=$it")
            call.callTime.elapsed.emit(it)
            delay(timeMillis = 1000L)
        }
        .launchIn(scope)
}

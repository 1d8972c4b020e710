/*
 * Holds the state of one call's pointer listening: the settings, per-stream channels and their
 * source handler, plus a main scope for callbacks and a Default scope for work.
 */
package com.privator.communication_center.live_pointer

import com.privator.communication_center.call.Call
import com.privator.communication_center.live_pointer.model.PointerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel

internal class PointerListeningSession(
    val call: Call,
    val listener: PointerEventListener,
    val samplingPeriod: Long?,
    val idleTimeout: Long?
) {

    val scope: CoroutineScope = MainScope()
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    val workerScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val collectors = HashMap<String, Channel<PointerEvent>>()
    /**
     * Declared last, so the handler receives this with every other field already set.
     */
    val eventSource: LivePointerHandler = LivePointerHandler(this, call)
}

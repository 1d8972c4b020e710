package com.privator.communication_center.live_pointer

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallException
import com.privator.communication_center.call.OnCallEventObserver
import com.calmevo.video_core_av.room.RoomToken

/**
 * A class that handle pointer events (i.e. input events, such as mouse clicks).
 * When a call starts, one can start listening to pointer events by calling [startListeningToPointerEvents].
 * The pointer listener will be removed immediately when the call ends, or explicitly, calling [stopListeningToPointerEvents].
 * */
object LivePointer {

    const val SAMPLING_PERIOD = 300L
    const val IDLE_TIMEOUT = 5_000L

    /**
     * One session per call. A second start for the same call replaces the stored session.
     */
    private val activeCustomEventObservers = HashMap<Call, PointerListeningSession>()

    private val callEventObserver = object : OnCallEventObserver {
        override fun onCallStarted(call: Call, roomToken: RoomToken) = Unit

        // Ending and erroring both tear the session down, so listening stops on any kind of
        // termination.
        override fun onCallEnded(call: Call, callEndReason: Call.EndReason) {
            stopListeningToPointerEvents(call)
        }

        override fun onCallStatusChanged(call: Call, status: Call.Status) = Unit

        override fun onCallError(call: Call, reason: CallException) {
            stopListeningToPointerEvents(call)
        }

        override fun onCallRecordingStateChanged(call: Call, recordingState: Call.RecordingState) = Unit

        override fun onCallUpgraded() = Unit
    }

    /**
     * Start listening to pointer events for the given [call]. Nothing happens if the call is no longer active.
     * @param call [Call] for which to listen for pointer events.
     * @param pointerEventListener callback executed whenever a pointer event is generated and when an inactivity of [idleTimeout] ms is detected.
     * @param samplingPeriod sampling period of [PointerEventListener.onPointerEvent] callback.
     * @param idleTimeout time in millisecond from last event after which a [PointerEventListener.onPointerIdle] is fired. Null or non-positive values fall back to 1 ms.
     *  */
    fun startListeningToPointerEvents(
        call: Call,
        pointerEventListener: PointerEventListener,
        samplingPeriod: Long? = SAMPLING_PERIOD,
        idleTimeout: Long? = IDLE_TIMEOUT
    ) {

        // Any status not listed here counts as inactive, so no session is created.
        val isCallActive = when (call.status) {
            Call.Status.IDLE,
            Call.Status.DIALING,
            Call.Status.RINGING,
            Call.Status.ANSWERING,
            Call.Status.ANSWERED,
            Call.Status.CONNECTING,
            Call.Status.CONNECTED -> true
            else -> false
        }

        if (!isCallActive) return

        // Null or non-positive idleTimeout is turned into 1 ms later, in PointerFlowCollector.
        activeCustomEventObservers[call] =
            PointerListeningSession(call, pointerEventListener, samplingPeriod, idleTimeout)
        // This observer is what triggers removal when the call ends or fails.
        call.addEventObserver(callEventObserver)
    }

    /**
     * Stops listening to pointer events for a certain [call].
     * @param call [Call] for which to stop listening for pointer events.
     * */
    fun stopListeningToPointerEvents(call: Call) {
        removeObservers(call)
    }

    private fun removeObservers(call: Call) {
        // Returns early when no session exists, so stopping twice does nothing.
        val session = activeCustomEventObservers.remove(call) ?: return
        val handler = session.eventSource
        // The handler is detached from the call first, and then every per-stream channel is
        // closed.
        handler.call.removeCustomEventObserver(handler)
        // Failures while closing are swallowed, so teardown never throws to the caller.
        kotlin.runCatching {
            session.collectors.values.forEach { it.close() }
            session.collectors.clear()
        }
    }
}

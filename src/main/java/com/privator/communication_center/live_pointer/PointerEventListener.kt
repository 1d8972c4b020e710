package com.privator.communication_center.live_pointer

import com.privator.communication_center.call.Call
import com.privator.communication_center.live_pointer.model.PointerEvent

/**
 * Callbacks are launched on the session's MainScope, so they run on the main thread.
 */
interface PointerEventListener {

    /**
     * Called each time a sampled pointer event is received.
     * @param call Call for which the pointer event is generated
     * @param event The received pointer event.
     * */
    fun onPointerEvent(call: Call, event: PointerEvent)

    /**
     * Called when an idle state is detected, either because no new event arrived within the idle timeout
     * or because events started coming from another stream.
     * @param call Call for which the pointer idle is detected
     * @param event Last [PointerEvent] received before the idle state.
     * */
    fun onPointerIdle(call: Call, event: PointerEvent)
}

/*
 * Holds a created call and reports the success to each observer it is invoked with.
 */
package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.OnCallCreationObserver

internal class NotifyCallCreationSuccess(private val call: Call) : (OnCallCreationObserver) -> Unit {

    override operator fun invoke(observer: OnCallCreationObserver) {
        observer.onCallCreationSuccess(call)
    }
}

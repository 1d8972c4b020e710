/*
 * Holds a request id and a creation error, and reports that error to each observer it is invoked
 * with.
 */
package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.OnCallCreationObserver

internal class NotifyCallCreationError(private val id: String, private val callCreationException: CallCreationException) : (OnCallCreationObserver) -> Unit {

    override operator fun invoke(observer: OnCallCreationObserver) {
        observer.onCallCreationError(id, callCreationException)
    }
}

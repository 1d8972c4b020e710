/*
 * Fans call creation events out to every registered observer. Each callback wraps its arguments in
 * a notifier object and hands that object to forEach of the base collection, which is built with
 * the main executor service. The same notifier instance is applied to each observer.
 */
package com.calmevo.video.conference.internal.comm_center

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.OnCallCreationObserver
import com.calmevo.video.conference.internal.CollaborationConference
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection

internal class CallCreationObserverCollection(private val conference: CollaborationConference) : BaseObserverCollection<OnCallCreationObserver>(ExecutorsServiceFactory.mainExecutorService), OnCallCreationObserver {

    override fun onCallCreationError(requestId: String, reason: CallCreationException) {
        forEach(NotifyCallCreationError(requestId, reason))
    }

    override fun onCallCreationSuccess(call: Call) {
        forEach(NotifyCallCreationSuccess(call))
    }
}

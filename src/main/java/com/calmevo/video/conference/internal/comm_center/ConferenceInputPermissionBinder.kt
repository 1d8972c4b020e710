/*
 * Watches the current call's available inputs together with the local participant's camera
 * restriction, and calls denyPermission on every video input whenever that restriction's usage
 * flag is true.
 */
package com.calmevo.video.conference.internal.comm_center

import com.calmevo.video.conference.internal.CollaborationConference
import com.calmevo.video.conference.internal.core_av.me.inputs.BaseVideoInput
import com.calmevo.video.utils.logger.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn

internal fun bindInputPermission(conference: CollaborationConference, scope: CoroutineScope) {
    logger?.info(16384, message = "Bind permission to use video input in a call based on user and call permissions...")

    // flatMapLatest drops the previous call's flows when the call changes. With no local
    // participant or no camera restriction, the restriction side becomes an empty flow and
    // contributes no new value. When usage is false, the inputs are left as they are.
    combine(
        conference.call.flatMapLatest { it.callInputs.availableInputs }.distinctUntilChanged(),
        conference.call.flatMapLatest { it.callParticipants }
            .flatMapLatest { participants -> participants.me?.restrictions?.camera ?: emptyFlow() }
            .distinctUntilChanged()
    ) { inputs, usage ->
        inputs.forEach { if (it is BaseVideoInput && usage.usage) it.denyPermission() }
    }.launchIn(scope)
}

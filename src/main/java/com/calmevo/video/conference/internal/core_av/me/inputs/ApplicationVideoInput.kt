/*
 * Creates an application-frame video input with a random UUID id, which starts capturing as soon
 * as it is constructed.
 */
package com.calmevo.video.conference.internal.core_av.me.inputs

import com.calmevo.video.conference.Input
import com.calmevo.video_core_av.capturer.video.provider.application.ApplicationFrameProvider
import com.calmevo.video_utils.ContextRetainer
import java.util.UUID

internal class ApplicationVideoInput : BaseVideoInput(
    id = UUID.randomUUID().toString(),
    frameProvider = ApplicationFrameProvider.get(ContextRetainer.context)
), Input.Video.Application {

    /**
     * Idle is the starting state, and the provider observer then moves it to Active, Idle or
     * Closed.
     */
    init {
        mutableState.value = Input.State.Idle
        startCapture()
        frameProvider.syncStateWithProvider(mutableState, enabledState)
    }
}

/*
 * Wraps a caller-supplied id and frame provider as a custom video input that starts capturing on
 * construction and tracks the provider's events.
 */
package com.calmevo.video.conference.internal.core_av.me.inputs

import com.calmevo.video.conference.Input
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider

internal class CustomVideoInput constructor(
    id: String,
    frameProvider: FrameProvider
) : BaseVideoInput(id, frameProvider), Input.Video.Custom {

    init {
        mutableState.value = Input.State.Idle
        startCapture()
        frameProvider.syncStateWithProvider(mutableState, enabledState)
    }
}

/*
 * Screen-share input built from a screen-capture permission Intent, with a random UUID as its id;
 * since access is already granted, init moves to Idle, arms capture, and lets the provider drive
 * state and enabled.
 */
package com.calmevo.video.conference.internal.core_av.me.inputs

import android.content.Intent
import com.calmevo.video.conference.Input
import com.calmevo.video_core_av.capturer.video.provider.screen.ScreenFrameProvider
import com.calmevo.video_utils.ContextRetainer
import java.util.UUID

internal class ScreenVideoInput(permissionResult: Intent): BaseVideoInput(UUID.randomUUID().toString(), ScreenFrameProvider.get(ContextRetainer.context, permissionResult)), Input.Video.Screen.My {

    init {
        mutableState.value = Input.State.Idle
        startCapture()
        frameProvider.syncStateWithProvider(mutableState, enabledState)
    }
}

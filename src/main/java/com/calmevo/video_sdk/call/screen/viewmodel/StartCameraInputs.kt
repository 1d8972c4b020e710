package com.calmevo.video_sdk.call.screen.viewmodel

import androidx.fragment.app.FragmentActivity
import com.calmevo.video.conference.Inputs
import com.calmevo.video_common_ui.CallUI
import kotlinx.coroutines.flow.first

// Waits until the local participant is available, then requests the internal camera and gives the result
internal suspend fun startCameraInputs(call: CallUI, context: FragmentActivity): Inputs.RequestResult {
    // Suspends as a gate only. The result is discarded, and first throws if the flow ends without
    // a local participant.
    call.participants.first { it.me != null }
    return call.inputs.request(context, Inputs.Type.Camera.Internal)
}

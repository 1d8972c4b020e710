/*
 * Mirrors a capturer's state onto whichever view the StateFlow holds when each state arrives: a
 * start plays the stream, an error stops the view and other stops pause it. State changes that
 * arrive while the view is null are dropped.
 */
package com.calmevo.video.conference.internal.core_av

import com.calmevo.video.conference.VideoStreamView
import com.calmevo.video.conference.toCore
import com.calmevo.video_core_av.capturer.Capturer
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraVideoFeeder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal fun Capturer.bindStateToView(view: StateFlow<VideoStreamView?>, scope: CoroutineScope) {
    state.onEach { state ->
        val capturerView = view.value.toCore() ?: return@onEach
        when (state) {
            is Capturer.State.Started -> {
                val provider = video?.frameProvider
                val cameraFrameProvider = provider as? CameraFrameProvider
                // Mirroring is on only for a camera provider whose current feeder is the front
                // camera; any other provider gives false.
                capturerView.setMirror(cameraFrameProvider?.currentCameraFeeder is CameraVideoFeeder.FRONT_CAMERA)
                capturerView.play(stream)
            }
            is Capturer.State.Stopped.Error -> capturerView.stop()
            is Capturer.State.Stopped -> capturerView.pause()
            null -> Unit
        }
    }.launchIn(scope)
}

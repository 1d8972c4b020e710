/*
 * Implements the capturer by driving an optional video controller and an optional audio controller
 * through their lifecycles and publishing the result in a shared state flow. start registers this
 * object as a video observer, then initializes and starts both controllers and emits Started.
 * pause saves both enabled flags, stops the selected controllers and emits Paused, and resume
 * restores those flags and restarts the selected controllers. Video state changes come back
 * through onStateChanged, and destroy and fail both tear down through disposeAndThen.
 */
package com.calmevo.video_core_av.capturer.internal

import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.capturer.Capturer
import com.calmevo.video_core_av.capturer.CapturerException
import com.calmevo.video_core_av.capturer.audio.AudioController
import com.calmevo.video_core_av.capturer.audio.dispose
import com.calmevo.video_core_av.capturer.audio.init
import com.calmevo.video_core_av.capturer.audio.start
import com.calmevo.video_core_av.capturer.audio.stop
import com.calmevo.video_core_av.capturer.video.VideoController
import com.calmevo.video_core_av.capturer.video.VideoControllerObserver
import com.calmevo.video_core_av.capturer.video.dispose
import com.calmevo.video_core_av.capturer.video.init
import com.calmevo.video_core_av.capturer.video.observers
import com.calmevo.video_core_av.capturer.video.start
import com.calmevo.video_core_av.capturer.video.stop
import com.calmevo.video_utils.MutableSharedStateFlow
import java.util.UUID

// Logging tag used for the capturer messages
private const val TAG = 16

/**
 * The base Capturer implementation
 *
 */
internal class CapturerImpl(
    override val stream: Stream,
    private val videoController: VideoController?,
    private val audioController: AudioController?
) : Capturer, VideoControllerObserver {

    private val capturerId: String = UUID.randomUUID().toString()

    private val stateFlow = MutableSharedStateFlow<Capturer.State>(Capturer.State.Stopped)

    /**
     * Seeded from the controller at construction and overwritten on each real pause; resume writes
     * it back to the controller before restarting it.
     */
    private var resumeVideoEnabled = videoController?.videoEnabled ?: false

    private var resumeAudioEnabled = audioController?.audioEnabled ?: false

    override val state: MutableSharedStateFlow<Capturer.State>
        get() = stateFlow

    override val audio: AudioController?
        get() = audioController

    override val id: String
        get() = capturerId

    override val video: VideoController?
        get() = videoController

    override fun destroy() {
        disposeAndThen { state.value = Capturer.State.Stopped }
    }

    override fun onStateChanged(state: VideoController.State) {
        // If does not have video return immediately
        if (video == null) return
        when (state) {
            // Clears pauseAudio so that a video stop pauses at most the video side while audio
            // keeps running.
            VideoController.State.STOPPED -> pause { pauseAudio = false }
            VideoController.State.FAILED -> fail(CapturerException(" Capturer failed."))
            VideoController.State.DISPOSED -> destroy()
            else -> {}
        }
    }

    override fun pause(configure: (Capturer.PauseOptions.() -> Unit)?): Capturer.PauseOptions {
        val options = Capturer.PauseOptions()

        // Verify if the capturer is started
        if (state.value !is Capturer.State.Started) return options

        // Configure pause options if present
        configure?.also { it.invoke(options) }

        // if no controller would be paused
        if (
            (!options.pauseVideo && !options.pauseAudio) ||
            (options.pauseVideo && video == null && !options.pauseAudio) ||
            (options.pauseAudio && audio == null && !options.pauseVideo)
        ) {
            PrivatorCoreAV.logger?.warn(
                targets = TAG,
                message = "The capturer will not be paused. Check pause options and if video or audio controller exists."
            )
            return options
        }

        // Save current audio and video enable state
        resumeVideoEnabled = video?.videoEnabled ?: false
        resumeAudioEnabled = audio?.audioEnabled ?: false

        // Stop controllers
        if (options.pauseVideo) video?.stop()
        if (options.pauseAudio) audio?.stop()

        // Set paused state
        state.value = Capturer.State.Stopped.Paused(options)
        return options
    }

    override fun resume(configure: (Capturer.ResumeOptions.() -> Unit)?): Capturer.ResumeOptions {
        val options = Capturer.ResumeOptions()

        // Verify if the capturer is paused
        if (state.value !is Capturer.State.Stopped.Paused) return options

        // Configure resume options if present
        configure?.invoke(options)

        // If no controller would be resumed
        if (!options.resumeAudio && !options.resumeVideo) {
            PrivatorCoreAV.logger?.warn(
                targets = TAG,
                message = "The capturer will not be resumed. Please resume at least one of the controllers."
            )
            return options
        }

        // Start controllers
        video?.also {
            if (!options.resumeVideo) return@also
            it.videoEnabled = resumeVideoEnabled
            it.start()
        }

        audio?.also {
            if (!options.resumeAudio) return@also
            it.audioEnabled = resumeAudioEnabled
            it.start()
        }

        // Set started state
        state.value = Capturer.State.Started(stream)
        return options
    }

    override fun start() {
        // A capturer already in the Started state ignores repeated start calls.
        if (state.value !is Capturer.State.Stopped) return
        PrivatorCoreAV.logger?.info(targets = TAG, message = "Starting capturer")
        video?.also { controller ->
            controller.observers.add(this)
            controller.init()
            controller.start()
        }
        audio?.also { controller ->
            controller.init()
            controller.start()
        }
        PrivatorCoreAV.logger?.info(targets = TAG, message = "Capturer started")
        state.value = Capturer.State.Started(stream)
    }

    private fun disposeAndThen(onDisposed: () -> Unit) {
        // A capturer in the plain Stopped state or in an Error state is not disposed again, so
        // destroy after fail, or a second destroy, does nothing.
        if (state.value == Capturer.State.Stopped || state.value is Capturer.State.Stopped.Error) return
        PrivatorCoreAV.logger?.info(targets = TAG, message = "Capturer disposing")
        // The observer is removed before the controllers stop, so their STOPPED and DISPOSED
        // notifications during teardown do not call back into pause or destroy.
        video?.observers?.remove(this)
        video?.also { controller ->
            controller.stop()
            controller.dispose()
        }
        audio?.also { controller ->
            controller.stop()
            controller.dispose()
        }
        // The stream's media is cleared after both controllers are disposed, then the caller's
        // final state is set.
        stream.mediaStream = null
        onDisposed()
    }

    private fun fail(exception: CapturerException) {
        // Falls back to the text "failed" when the exception has no message.
        disposeAndThen { state.value = Capturer.State.Stopped.Error(exception.message ?: "failed") }
    }
}

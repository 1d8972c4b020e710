/*
 * Defines a capturer over a Stream, with optional audio and video controllers, start, pause,
 * resume and destroy calls, and a StateFlow of its current State. The pause and resume methods
 * take an optional block with their options as receiver and return an options object. The capturer
 * function builds an instance from a configuring block through CapturerFactory.
 */
package com.calmevo.video_core_av.capturer

import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.capturer.audio.AudioController
import com.calmevo.video_core_av.capturer.video.VideoController

import kotlinx.coroutines.flow.StateFlow

interface Capturer {
    val id: String

    val stream: Stream

    val audio: AudioController?

    val video: VideoController?

    val state: StateFlow<State?>

    fun start()

    /**
     * With no block given, the PauseOptions defaults ask to pause both video and audio.
     */
    fun pause(block: (PauseOptions.() -> Unit)? = null): PauseOptions

    fun resume(block: (ResumeOptions.() -> Unit)? = null): ResumeOptions

    fun destroy()

    sealed class State {
        data class Started(val stream: Stream) : State()
        // Paused keeps the options it was paused with, and Error carries a reason string.
        sealed class Stopped : State() {
            // Plain stopped state, with no error or pause options.
            companion object : Stopped()
            data class Paused(val pauseOptions: PauseOptions) : Stopped()
            data class Error(val reason: String) : Stopped()
        }
    }

    data class PauseOptions(var pauseVideo: Boolean = true, var pauseAudio: Boolean = true)

    data class ResumeOptions(var resumeVideo: Boolean = true, var resumeAudio: Boolean = true)
}

/**
 * Creates a capturer configured by the given block
 */
public fun capturer(block: CapturerFactory.() -> Unit): Capturer = CapturerFactory(block).create()

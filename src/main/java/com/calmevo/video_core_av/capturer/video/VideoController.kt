/*
 * Lifecycle contract for a video source: implementations supply the lifecycle hooks and a frame
 * provider, while extension functions drive the state.
 */
package com.calmevo.video_core_av.capturer.video

import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider

interface VideoController {

    /**
     * Reads the mState extension property, which only VideoControllerKt can set.
     */
    val state: State
        get() = mState

    val frameDispatcher : FrameDispatcher?
    val frameProvider : FrameProvider

    fun onInit()
    fun onStart()
    fun onStop()
    fun onFailure()
    fun onDispose()

    var videoEnabled : Boolean


    enum class State {
        DISPOSED,
        FAILED,
        INITIALIZING,
        INITIALIZED,
        STARTED,
        STOPPED
    }
}

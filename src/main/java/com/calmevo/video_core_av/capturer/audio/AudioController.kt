package com.calmevo.video_core_av.capturer.audio

import com.calmevo.video_core_av.capturer.audio.dispatcher.AudioDispatcher

/**
 * Base [AudioController] interface
 *
 */
interface AudioController {

    /**
     * The state of the AudioController
     */
    enum class State {
        /**
         * DISPOSED is the initial state and the only one init() accepts, so a disposed controller
         * can be initialized again.
         */
        DISPOSED, INITIALIZED, STARTED, STOPPED
    }

    /**
     * The audio enable state
     */
    var audioEnabled: Boolean

    /**
     * The AudioDispatcher controlled by the Controller
     */
    val audioDispatcher: AudioDispatcher?

    /**
     * The state
     */
    val state get() = mState

    /**
     * Actions to do on dispose
     */
    fun onDispose()

    /**
     * Actions to do on ini
     */
    fun onInit()

    /**
     * Actions to do on start
     */
    fun onStart()

    /**
     * Actions to do on stop
     */
    fun onStop()

}

@file:JvmName("AudioControllerKt")

package com.calmevo.video_core_av.capturer.audio

import com.calmevo.video_utils.FieldProperty

/**
 * The state of the AudioController
 */
internal var AudioController.mState by FieldProperty<AudioController, AudioController.State> { AudioController.State.DISPOSED }
    /**
     * Stored per instance through FieldProperty and starting at DISPOSED; only the transition
     * functions in this file can write it.
     */
    private set

/**
 * Puts the controller to the INITIALIZED state
 */
fun AudioController.init() {
    if (state != AudioController.State.DISPOSED) return
    // State changes before the callback, so a repeated init() from inside onInit returns early.
    mState = AudioController.State.INITIALIZED
    onInit()
}

/**
 * Puts the controller to the STARTED state
 */
fun AudioController.start() {
    // Start is accepted from INITIALIZED or STOPPED; calling it while STARTED does nothing.
    if (state == AudioController.State.DISPOSED) return
    if (state == AudioController.State.STARTED) return
    mState = AudioController.State.STARTED
    onStart()
}

/**
 * Puts the controller to the STOPPED state
 */
fun AudioController.stop() {
    // A controller that was initialized but never started skips onStop.
    if (state != AudioController.State.STARTED) return
    mState = AudioController.State.STOPPED
    onStop()
}

/**
 * Puts the controller to the DISPOSED state
 */
fun AudioController.dispose() {
    // Any non-disposed state can be disposed, so onDispose runs once per lifecycle.
    if (state == AudioController.State.DISPOSED) return
    mState = AudioController.State.DISPOSED
    onDispose()
}

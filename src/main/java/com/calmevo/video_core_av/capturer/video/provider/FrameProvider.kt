/*
 * Describes a frame source whose state is kept by the extension functions in FrameProviderKt,
 * while these default callbacks notify registered observers. Each callback checks that the state
 * already matches before notifying.
 */
package com.calmevo.video_core_av.capturer.video.provider

import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher

interface FrameProvider {

    enum class State {
        DISPOSED,
        FAILED,
        INITIALIZING,
        INITIALIZED,
        STARTED,
        STOPPED
    }

    /**
     * Reads the mState extension property, which starts at DISPOSED until init runs.
     */
    val state get() = mState

    var frameQuality: FrameQuality

    fun addObserver(observer: FrameProviderObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: FrameProviderObserver) {
        observers.remove(observer)
    }

    /**
     * Width, height and fps are not used here; start passes frameQuality's values after setting
     * STARTED, so a direct call in any other state notifies no one.
     */
    fun onStart(width: Int, height: Int, fps: Int) {
        if (state != State.STARTED) return
        observers.onStart(this)
    }

    fun onStop() {
        if (state != State.STOPPED) return
        observers.onStop(this)
    }

    fun onDispose() {
        if (state != State.DISPOSED) return
        observers.onDispose(this)
    }

    fun onFailure(exception: Exception) {
        if (state != State.FAILED) return
        observers.onFailure(this, exception)
    }

    /**
     * Empty by default; init calls it while the state is INITIALIZING, so implementations can set
     * themselves up against the dispatcher.
     */
    fun onInit(frameDispatcher: FrameDispatcher) {}

    fun captureFrame(listener: CaptureFrameListener)

    /**
     * Inside this interface the name Exception refers to this class, which is why onFailure can
     * pass its argument to observers.
     */
    class Exception(message: String) : RuntimeException(message)
}

/*
 * Drives a VideoController through its lifecycle: each transition checks mState, sets the new
 * state, runs the matching hook and notifies observers. init runs only from DISPOSED, start from
 * INITIALIZED or STOPPED, and stop from STARTED; calls made in any other state return without
 * effect. fail and dispose clear the observers, and a failed controller must be disposed before
 * init can run again.
 */
@file:JvmName("VideoControllerKt")

package com.calmevo.video_core_av.capturer.video

import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.FieldProperty
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy

internal fun VideoController.init() {
    if (mState != VideoController.State.DISPOSED) return
    // Observers see INITIALIZING before onInit runs and INITIALIZED after it returns.
    mState = VideoController.State.INITIALIZING
    observers.onStateChanged(mState)
    onInit()
    mState = VideoController.State.INITIALIZED
    observers.onStateChanged(mState)
}

internal fun VideoController.start() {
    if ((mState != VideoController.State.STOPPED) && (mState != VideoController.State.INITIALIZED)) return
    // The state changes before onStart, so the hook already reads STARTED, and observers hear
    // about it afterwards.
    mState = VideoController.State.STARTED
    onStart()
    observers.onStateChanged(mState)
}

internal fun VideoController.stop() {
    if (mState != VideoController.State.STARTED) return
    mState = VideoController.State.STOPPED
    onStop()
    observers.onStateChanged(mState)
}

internal fun VideoController.fail() {
    if (mState == VideoController.State.FAILED) return
    mState = VideoController.State.FAILED
    onFailure()
    observers.onStateChanged(mState)
    observers.clear()
}

internal fun VideoController.dispose() {
    if (mState == VideoController.State.DISPOSED) return
    mState = VideoController.State.DISPOSED
    onDispose()
    observers.onStateChanged(mState)
    observers.clear()
}

// Observer collection proxy dispatching the notifications on the main executor
internal var VideoController.observers: VideoControllerObserverCollection by FieldProperty {
    // BaseObserverCollection acts as the proxy's invocation handler, so onStateChanged and the
    // collection calls all route through it.
    Proxy.newProxyInstance(
        VideoControllerObserverCollection::class.java.classLoader,
        arrayOf(VideoControllerObserverCollection::class.java),
        BaseObserverCollection<VideoControllerObserver>(ExecutorsServiceFactory.mainExecutorService)
    ) as VideoControllerObserverCollection
}

internal var VideoController.mState: VideoController.State by FieldProperty { VideoController.State.DISPOSED }
    private set

/*
 * Drives the FrameProvider lifecycle by guarding each transition on the current state, writing
 * mState and then calling the matching callback. Both state and observers are extension properties
 * stored per instance by FieldProperty. A new provider starts at DISPOSED, so init is the first
 * step. After that comes start, which can alternate with stop, and dispose can be called from any
 * state.
 */
@file:JvmName("FrameProviderKt")

package com.calmevo.video_core_av.capturer.video.provider

import com.calmevo.video_core_av.capturer.internal.video.provider.FrameProviderObserverCollection
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.FieldProperty
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy

fun FrameProvider.init(frameDispatcher: FrameDispatcher) {
    // Init only runs from DISPOSED, so a disposed provider can be initialized again, while a
    // failed one must be disposed first.
    if (state != FrameProvider.State.DISPOSED) return
    mState = FrameProvider.State.INITIALIZING
    onInit(frameDispatcher)
    mState = FrameProvider.State.INITIALIZED
}

fun FrameProvider.start() {
    // A repeated start while STARTED does nothing, so observers are not notified twice.
    if (state != FrameProvider.State.STOPPED && state != FrameProvider.State.INITIALIZED) return
    mState = FrameProvider.State.STARTED
    onStart(frameQuality.width, frameQuality.height, frameQuality.fps)
}

fun FrameProvider.stop() {
    if (state != FrameProvider.State.STARTED) return
    mState = FrameProvider.State.STOPPED
    onStop()
}

fun FrameProvider.dispose() {
    // Clearing observers after onDispose means they still get this last callback, but none of the
    // earlier ones after a later init.
    if (state == FrameProvider.State.DISPOSED) return
    mState = FrameProvider.State.DISPOSED
    onDispose()
    observers.clear()
}

fun FrameProvider.fail(exception: FrameProvider.Exception) {
    // Fail works from any other state, including DISPOSED, and leaves no observers registered.
    if (state == FrameProvider.State.FAILED) return
    mState = FrameProvider.State.FAILED
    onFailure(exception)
    observers.clear()
}

internal var FrameProvider.mState by FieldProperty<FrameProvider, FrameProvider.State> { FrameProvider.State.DISPOSED }
    private set

// Observer collection proxy that dispatches callbacks on the main executor
var FrameProvider.observers by FieldProperty {
    Proxy.newProxyInstance(
        FrameProviderObserverCollection::class.java.classLoader,
        arrayOf(FrameProviderObserverCollection::class.java),
        BaseObserverCollection<FrameProviderObserverCollection>(ExecutorsServiceFactory.mainExecutorService)
    ) as FrameProviderObserverCollection
}

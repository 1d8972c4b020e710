/*
 * Runs a frame provider and an optional frame dispatcher under this controller's lifecycle. During
 * init an observer is registered on the provider, which turns the provider's start, stop, failure
 * and dispose events into calls to the controller's own start, stop, fail and dispose. Init needs
 * a dispatcher: it is initialized first and then handed to the provider. Dispose removes that
 * observer, then disposes the provider and the dispatcher.
 */
package com.calmevo.video_core_av.capturer.internal.video

import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.capturer.video.VideoController
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_core_av.capturer.video.dispose
import com.calmevo.video_core_av.capturer.video.fail
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameProviderObserver
import com.calmevo.video_core_av.capturer.video.provider.dispose
import com.calmevo.video_core_av.capturer.video.provider.init
import com.calmevo.video_core_av.capturer.video.provider.observers
import com.calmevo.video_core_av.capturer.video.provider.start
import com.calmevo.video_core_av.capturer.video.provider.stop
import com.calmevo.video_core_av.capturer.video.start
import com.calmevo.video_core_av.capturer.video.stop

internal class DefaultVideoController(
    override val frameProvider: FrameProvider,
    override val frameDispatcher: FrameDispatcher?,
    private val stream: Stream?
) : VideoController {

    // Mirrors the provider's lifecycle events onto this controller
    private val observer = object : FrameProviderObserver {
        // Provider events are routed back into the controller, so a provider that stops or fails
        // on its own also stops or fails the controller.
        override fun onStart(provider: FrameProvider) { start() }
        override fun onStop(provider: FrameProvider) { stop() }
        override fun onFailure(provider: FrameProvider, error: FrameProvider.Exception) { fail() }
        override fun onDispose(provider: FrameProvider) { dispose() }
    }

    // When a stream is attached its mute state wins over the locally stored flag
    override var videoEnabled = true
        get() = stream?.let { runCatching { !it.isVideoMuted }.getOrDefault(false) } ?: field
        set(value) {
            // The local flag is always updated, but once a stream is attached the getter ignores
            // it and reads the stream.
            field = value
            stream?.videoEnabled = value
        }

    override fun onDispose() {
        // The observer is removed before the provider is disposed, so a dispose event that the
        // provider sends afterwards does not reach the controller.
        frameProvider.observers.remove(observer)
        frameProvider.dispose()
        frameDispatcher?.dispose()
    }

    /**
     * A failure runs the same teardown as dispose.
     */
    override fun onFailure() = onDispose()

    override fun onInit() {
        val dispatcher = frameDispatcher
        // Without a dispatcher the provider has nothing to init with, so the controller fails
        // instead.
        if (dispatcher == null) {
            fail()
            return
        }
        frameProvider.observers.add(observer)
        dispatcher.init()
        frameProvider.init(dispatcher)
    }

    override fun onStart() {
        frameProvider.start()
        frameDispatcher?.start()
        // Re-applies a disabled state after start. For example, a muted stream reads as false and
        // writes false back to the stream, and a stream that throws on read is also treated as
        // disabled.
        if (!videoEnabled) videoEnabled = false
    }

    override fun onStop() {
        frameProvider.stop()
        frameDispatcher?.stop()
    }
}

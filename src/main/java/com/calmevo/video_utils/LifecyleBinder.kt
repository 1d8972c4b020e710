/*
 * Forwards Android lifecycle events from a LifecycleOwner to a LifecycleEvents callback. bind
 * registers an anonymous observer whose annotated methods each relay one event to the matching
 * callback method. On destroy the observer runs the callback first and then removes itself, so the
 * owner's lifecycle stops holding it once it ends.
 */
package com.calmevo.video_utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

object LifecyleBinder {

    /**
     * Binds the life cycle of the [lifecycleOwner] to the [lifecycleEvents]
     */
    fun bind(lifecycleOwner: LifecycleOwner, lifecycleEvents: LifecycleEvents) =
        lifecycleOwner.lifecycle.addObserver(
            object : LifecycleObserver,
                LifecycleEvents {

                @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                override fun create() = lifecycleEvents.create()

                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                override fun start() = lifecycleEvents.start()

                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                override fun resume() = lifecycleEvents.resume()

                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                override fun pause() = lifecycleEvents.pause()

                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                override fun stop() = lifecycleEvents.stop()

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                override fun destroy() {
                    lifecycleEvents.destroy()
                    // Removal follows the callback, so destroy is still delivered before the
                    // observer detaches from the lifecycle.
                    lifecycleOwner.lifecycle.removeObserver(this)
                }
            }
        )
}

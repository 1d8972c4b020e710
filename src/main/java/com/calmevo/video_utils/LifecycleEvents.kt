package com.calmevo.video_utils

/**
 * The lifecycle callbacks that [LifecyleBinder] forwards.
 */
interface LifecycleEvents {
    fun create()
    fun start()
    fun resume()
    fun pause()
    fun stop()
    fun destroy()
}

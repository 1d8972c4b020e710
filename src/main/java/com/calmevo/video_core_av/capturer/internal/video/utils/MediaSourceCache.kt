package com.calmevo.video_core_av.capturer.internal.video.utils

import java.util.concurrent.ConcurrentHashMap
import org.webrtc.MediaSource

/**
 * MediaSourceCache is a custom cache which stores webrtc video capturer MediaSource in memory.
 */
internal object MediaSourceCache {

    /**
     * Both maps are also guarded by the object's lock, so each call sees a single consistent
     * state.
     */
    private val sources = ConcurrentHashMap<String, MediaSource>()

    /**
     * Replaces any source already stored under the key; the replaced one is not released here.
     */
    fun putSource(key: String, track: MediaSource) = synchronized(this) {
        sources[key] = track
    }

    fun removeSource(key: String): MediaSource? = synchronized(this) {
        sources.remove(key)
    }

    fun getSource(key: String): MediaSource? = synchronized(this) {
        sources[key]
    }
}

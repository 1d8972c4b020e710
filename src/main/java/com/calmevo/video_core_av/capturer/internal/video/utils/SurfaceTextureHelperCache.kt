/*
 * Keeps SurfaceTextureHelper instances in a process-wide map keyed by string, so code holding only
 * the key can store, look up or remove one; a second put with an existing key replaces the earlier
 * helper.
 */
package com.calmevo.video_core_av.capturer.internal.video.utils

import java.util.concurrent.ConcurrentHashMap
import org.webrtc.SurfaceTextureHelper

/**
 * SurfaceTextureHelperCache is a custom cache which stores webrtc SurfaceTextureHelper in memory.
 */
internal object SurfaceTextureHelperCache {

    private val helpers = ConcurrentHashMap<String, SurfaceTextureHelper>()

    fun putHelper(key: String, helper: SurfaceTextureHelper) = synchronized(this) {
        helpers[key] = helper
    }

    fun removeHelper(key: String): SurfaceTextureHelper? = synchronized(this) {
        helpers.remove(key)
    }

    fun getHelper(key: String): SurfaceTextureHelper? = synchronized(this) {
        helpers[key]
    }
}

/*
 * Reports whether a possibly null video controller captures the screen, optionally running a block
 * on it when it does.
 */
package com.calmevo.video_core_av.capturer

import com.calmevo.video_core_av.capturer.video.VideoController
import com.calmevo.video_core_av.capturer.video.provider.screen.ScreenFrameProvider

internal fun VideoController?.isScreen() = this?.frameProvider is ScreenFrameProvider

internal inline fun VideoController?.isScreen(block: VideoController.() -> Unit): Boolean {
    // Null or non-screen controllers return false without running the block, so the following cast
    // never sees null.
    if (!isScreen()) return false
    (this as VideoController).block()
    return true
}

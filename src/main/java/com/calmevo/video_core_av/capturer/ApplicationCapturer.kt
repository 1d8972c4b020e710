/*
 * Checks whether a possibly null VideoController takes its frames from an
 * ApplicationFrameProvider.
 */
package com.calmevo.video_core_av.capturer

import com.calmevo.video_core_av.capturer.video.VideoController
import com.calmevo.video_core_av.capturer.video.provider.application.ApplicationFrameProvider

/**
 * A null receiver gives false, so the block runs, with the controller as receiver, only on a
 * non-null match.
 */
inline fun VideoController?.isApplication(block: VideoController.() -> Unit) = this.isApplication().also { if (it) (this as VideoController).block() }

fun VideoController?.isApplication() = this?.frameProvider is ApplicationFrameProvider

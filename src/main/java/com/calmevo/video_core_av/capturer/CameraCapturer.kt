/*
 * Checks whether a possibly null VideoController takes its frames from a CameraFrameProvider.
 */
package com.calmevo.video_core_av.capturer

import com.calmevo.video_core_av.capturer.video.VideoController
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraFrameProvider

/**
 * Returns the check's result and runs the block on the controller only when it is true.
 */
inline fun VideoController?.isCamera(block: VideoController.() -> Unit) = this.isCamera().also { if (it) (this as VideoController).block() }

fun VideoController?.isCamera() = this?.frameProvider is CameraFrameProvider

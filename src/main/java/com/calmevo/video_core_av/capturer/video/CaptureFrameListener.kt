/*
 * Callback pair reporting a captured frame or an error message.
 */
package com.calmevo.video_core_av.capturer.video

interface CaptureFrameListener {
    fun onSuccess(frame: VideoFrame)
    fun onError(message: String)
}

/*
 * Holds capture width, height and frame rate, defaulting to 640x480 at 30 fps. The companion keeps
 * defaults for camera capture and for screen share, which is 720x1280 at 15 fps.
 */
package com.calmevo.video_core_av.capturer.video.provider

data class FrameQuality(val width: Int = 640, val height: Int = 480, val fps: Int = 30) {

    companion object {
        internal const val DEFAULT_CAMERA_FPS = 30
        internal const val DEFAULT_CAMERA_WIDTH = 640
        internal const val DEFAULT_CAMERA_HEIGHT = 480

        internal const val DEFAULT_SCREEN_SHARE_FPS = 15
        internal const val DEFAULT_SCREEN_SHARE_WIDTH = 720
        internal const val DEFAULT_SCREEN_SHARE_HEIGHT = 1280
    }
}

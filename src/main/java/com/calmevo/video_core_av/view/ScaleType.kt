package com.calmevo.video_core_av.view

/**
 * Options for scaling the stream view.
 */
enum class ScaleType {
    /**
     * Scales the video to fit the view. Maximises one dimension to fit the view and keeps the video aspect ratio.
     */
    FIT,

    /**
     * Scales the video to fill the view. Maximises one dimension to fill the view and keeps the video aspect ratio.
     */
    FILL,

    /**
     * Scales the video to balance the view.
     */
    BALANCED
}

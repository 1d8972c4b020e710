package com.calmevo.video_core_av.capturer.video

/**
 * This is called for each transition made by init, start, stop, fail and dispose.
 */
interface VideoControllerObserver {

    /**
     * Called when the state of the video controller changes
     */
    fun onStateChanged(state: VideoController.State)
}

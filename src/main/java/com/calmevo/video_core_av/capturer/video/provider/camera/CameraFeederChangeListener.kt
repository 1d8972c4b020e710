/*
 * Callback for feeder switches, given the camera feeder and whether it started.
 */
package com.calmevo.video_core_av.capturer.video.provider.camera

interface CameraFeederChangeListener {

    fun onFeederChanged(feeder: CameraVideoFeeder, started: Boolean)
}

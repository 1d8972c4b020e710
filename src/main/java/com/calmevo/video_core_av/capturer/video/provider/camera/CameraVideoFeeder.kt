package com.calmevo.video_core_av.capturer.video.provider.camera

import com.calmevo.video_core_av.capturer.video.provider.FrameQuality

/**
 * Sealed, so a when over a feeder is exhaustive with FRONT_CAMERA and BACK_CAMERA.
 */
sealed class CameraVideoFeeder(open val device: String, open val supportedFormats: List<FrameQuality>) {

    /**
     * Represents a camera which is facing to the front
     */
    data class FRONT_CAMERA(override val device: String, override val supportedFormats: List<FrameQuality>) : CameraVideoFeeder(device, supportedFormats)

    /**
     * Represents a camera which is facing to the back
     */
    data class BACK_CAMERA(override val device: String, override val supportedFormats: List<FrameQuality>) : CameraVideoFeeder(device, supportedFormats)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraVideoFeeder) return false

        if (device != other.device) return false

        return true
    }

    /**
     * Uses only device, matching the single field compared in equals above.
     */
    override fun hashCode(): Int {
        return device.hashCode()
    }
}

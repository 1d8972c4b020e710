package com.calmevo.video_core_av.subscriber

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * To select the fps quality of audio video streams
 */
@Serializable
enum class VideoFpsQuality(val quality: Int = -1) : VideoQuality {
    /**
     * SerialName makes the wire form the numeric string, so AUTO is serialized as "-1", not
     * "AUTO". Renaming constants keeps the format.
     */
    @SerialName("-1")
    AUTO(-1),

    @SerialName("0")
    LOW_FPS(0),

    @SerialName("1")
    MEDIUM_FPS(1),

    @SerialName("2")
    HIGH_FPS(2)
}

package com.calmevo.video_core_av.subscriber

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * To select the resolution quality of audio video streams
 */
@Serializable
enum class VideoResolutionQuality(val quality: Int = -1) : VideoQuality {
    /**
     * Serialized as numeric strings ("-1", "0", "1"), matching quality, so renaming constants
     * keeps the wire format.
     */
    @SerialName("-1")
    AUTO(-1),

    @SerialName("0")
    LOW(0),

    @SerialName("1")
    HIGH(1),
}

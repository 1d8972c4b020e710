/*
 * Call media types with explicit serialized names.
 */
package com.privator.communication_center.call

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded data uses the SerialName strings, so renaming constants doesn't change the format.
 */
@Serializable
enum class CallType {
    @SerialName("audio_video")
    AUDIO_VIDEO,

    @SerialName("audio_only")
    AUDIO_ONLY,

    @SerialName("audio_upgradable")
    AUDIO_UPGRADABLE
}

/*
 * Enum with two values whose serialized forms are the lowercase strings "publish" and "subscribe".
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class StreamType {
    @SerialName("publish")
    PUBLISH,
    @SerialName("subscribe")
    SUBSCRIBE
}

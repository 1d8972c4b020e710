/*
 * Serializable pair of spatial (resolution) and temporal (frame rate) quality settings, each
 * defaulting to AUTO when omitted at construction or in decoded input.
 */
package com.calmevo.video_core_av.networking.internal.models

import com.calmevo.video_core_av.subscriber.VideoFpsQuality
import com.calmevo.video_core_av.subscriber.VideoResolutionQuality
import kotlinx.serialization.Serializable

@Serializable
internal data class QualityLayer(
    var spatialLayer: VideoResolutionQuality = VideoResolutionQuality.AUTO,
    var temporalLayer: VideoFpsQuality = VideoFpsQuality.AUTO
)

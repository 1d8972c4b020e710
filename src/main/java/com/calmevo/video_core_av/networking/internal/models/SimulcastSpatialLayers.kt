package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

/**
 * No default value, so decoding fails when the field is absent.
 */
@Serializable
data class SimulcastSpatialLayers(
    // Number of simulcast spatial layers to use
    var numSpatialLayers: Int
)

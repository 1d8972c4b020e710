/*
 * Serializable record that pairs a stream id and stream type with an error text.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
internal data class PubSubFailure(
    var streamId: String,
    var error: String,
    var type: StreamType
)

/*
 * Serializable record tying an error and message to a published stream.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingStreamError(
    val error: String,
    val message: String,
    val stream: PublishedStreamDescription
)

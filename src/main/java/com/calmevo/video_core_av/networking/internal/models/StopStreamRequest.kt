/*
 * Serializable model holding one string field, id, encoded with kotlinx.serialization.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
internal data class StopStreamRequest(
    val id: String
)

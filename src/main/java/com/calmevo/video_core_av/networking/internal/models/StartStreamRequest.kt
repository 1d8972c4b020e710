/*
 * Serializable model holding one string field, to, encoded with kotlinx.serialization.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
internal data class StartStreamRequest(
    val to: String
)

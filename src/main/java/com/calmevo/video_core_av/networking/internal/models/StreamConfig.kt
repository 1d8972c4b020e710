/*
 * Serializable set of three boolean flags, each false when omitted at construction or decoding.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
data class StreamConfig(
    val audioMuted: Boolean = false,
    val videoMuted: Boolean = false,
    val screen: Boolean = false
)

/*
 * Serializable payload that pairs a stream id with its configuration and an optional peer socket.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
internal data class StreamUpdate(val streamId: String, val config: StreamConfig, val peerSocket: String? = null)

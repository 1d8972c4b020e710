package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

/**
 * Many to many room handshake message (sdp or candidate) sent or received to remote offer client
 */
@Serializable
internal class ManyToManyHandshakeMessage(override val type: String) : AbstractHandshakeMessage()

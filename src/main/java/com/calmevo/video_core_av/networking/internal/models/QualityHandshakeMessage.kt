/*
 * Serializable handshake message that carries a QualityConfig, with its type defaulting to
 * "quality".
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
internal data class QualityHandshakeMessage(
    var config: QualityConfig,
    override val type: String = "quality"
) : AbstractHandshakeMessage()

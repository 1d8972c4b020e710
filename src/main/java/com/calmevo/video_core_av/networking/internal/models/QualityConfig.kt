/*
 * Serializable wrapper holding one QualityLayer, used as the config of QualityHandshakeMessage.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
internal data class QualityConfig(
    var qualityLayer: QualityLayer
)

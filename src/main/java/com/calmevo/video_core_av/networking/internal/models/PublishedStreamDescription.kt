/*
 * Describes a published stream for kotlinx.serialization, keeping its id in up to three places and
 * working out audio and video presence from loosely typed JSON fields.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

@Serializable
data class PublishedStreamDescription(
    private var to: String? = null,
    private var streamId: String? = null,
    internal var data: JsonElement? = null,
    internal var audio: JsonElement? = null,
    internal var video: JsonElement? = null,
    var attributes: Map<String, @Contextual Any>? = null
) {
    var state: String? = null

    // Prefers a non-blank streamId, then a non-blank to, then the stored id; setting it updates all three.
    var id: String? = null
        get() = streamId.takeIf { !it.isNullOrBlank() } ?: to.takeIf { !it.isNullOrBlank() } ?: field
        /**
         * Writing all three means a non-blank value wins in the getter at once; a blank value
         * falls through to field and comes back blank.
         */
        internal set(value) {
            streamId = value
            field = value
            to = value
        }

    var audioMuted: Boolean = false
    var videoMuted: Boolean = false

    var screen: Boolean = false
    var broadcast: Boolean = false
    var simulcast: SimulcastSpatialLayers? = null

    /**
     * Boolean primitives give their value, an object means present, and null, strings or arrays
     * mean absent.
     */
    val hasAudio: Boolean get() = (audio as? JsonPrimitive)?.booleanOrNull ?: (audio is JsonObject)

    val hasVideo: Boolean get() = (video as? JsonPrimitive)?.booleanOrNull ?: (video is JsonObject)
}

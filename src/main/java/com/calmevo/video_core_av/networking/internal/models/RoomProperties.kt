/*
 * Serializable room settings, all nullable and null by default; the JSON keys id, defaultVideoBW
 * and maxVideoBW map to longer property names, and the room type is computed from a private p2p
 * flag.
 */
package com.calmevo.video_core_av.networking.internal.models

import com.calmevo.video_core_av.room.RoomType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoomProperties(
    @SerialName("id") var roomId: String? = null,
    @SerialName("defaultVideoBW") var defaultVideoBandwidth: Int? = null,
    @SerialName("maxVideoBW") var maxVideoBandwidth: Int? = null,
    var clientId: String? = null,
    var sessionId: String? = null,
    var iceServers: ArrayList<IceServer>? = null,
    var streams: ArrayList<PublishedStreamDescription>? = null
) {
    /**
     * The type setter writes this flag and the type getter reads it.
     */
    private var p2p: Boolean? = null

    // The room type is derived from the p2p flag: RELAY when p2p is true, ROUTED otherwise.
    var type: RoomType? = null
        get() = if (p2p == true) RoomType.RELAY else RoomType.ROUTED
        set(value) {
            // Any value other than RELAY, including null, stores false.
            p2p = value == RoomType.RELAY
            field = value
        }
}

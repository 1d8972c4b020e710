package com.calmevo.video_core_av.room

import com.calmevo.video_core_av.networking.internal.models.IceServer
import com.calmevo.video_core_av.peerconnection.toWebRtcIceServers
import org.webrtc.PeerConnection

/**
 * Specifies the details of a room
 *
 * @param roomType the [RoomType] of the room
 * @param roomId the ID of the room
 * @param sessionId the session ID of the user
 *
 */
data class RoomInfo(val roomType: RoomType, val roomId: String? = null, val sessionId: String? = null) {

    /**
     * Declared in the body rather than the primary constructor, so equals, hashCode, toString and
     * copy ignore it. A copy has it reset to null.
     */
    var iceServers: List<PeerConnection.IceServer>? = null

    constructor(
        peerConnectionIceServers: ArrayList<IceServer>?,
        roomType: RoomType,
        roomId: String? = null,
        sessionId: String? = null
    ) : this(roomType, roomId, sessionId) {
        // Converts the networking ICE server models into WebRTC ones.
        iceServers = peerConnectionIceServers.toWebRtcIceServers()
    }
}

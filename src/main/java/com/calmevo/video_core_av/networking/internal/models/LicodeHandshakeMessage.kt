package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable
import org.webrtc.SessionDescription

/**
 * Licode handshake message (sdp or candidate) sent or received to licode server
 */
@Serializable
data class LicodeHandshakeMessage(
    var peerSocket: String? = null,
) {
    /**
     * @property streamId represents the stream ID, falling back to the received peer id
     */
    var streamId: String? = null
        get() { return field ?: peerId }

    /**
     * @property msg represents the body conversation message and contains the candidate or session description
     */
    var msg: AbstractHandshakeMessage? = null
        get() { return field ?: mess }


    /**
     * Serialized alongside msg and streamId and read only when those are null, so a payload
     * carrying mess or peerId still fills them.
     */
    private var mess: AbstractHandshakeMessage? = null
    private var peerId: String? = null

    /**
     * Constructor where the handshake message is built out of a session description object
     *
     * @param id [String] the stream id
     * @param sessionDescription [SessionDescription] sdp offer or answer to be sent to licode server
     * @param peerSocket [String] the peer socket id
     */
    constructor(
        id: String,
        sessionDescription: SessionDescription?,
        peerSocket: String? = null
    ) : this(peerSocket) {
        streamId = id
        // Only an OFFER type becomes an offer, and any other type, PRANSWER included, is sent as
        // an answer. A null description fails the equals check, and the !! then throws.
        msg = if (sessionDescription?.type?.name.equals("offer", ignoreCase = true))
            OfferHandshakeMessage(sessionDescription!!)
        else
            AnswerHandshakeMessage(sessionDescription!!)
    }

    /**
     * Constructor where the handshake message is built out of a candidate object
     *
     * @param id [String] the stream id
     * @param licodeCandidate [LicodeCandidate] candidate to be sent to licode server
     * @param peerSocket [String] the peer socket id
     */
    constructor(
        id: String,
        licodeCandidate: LicodeCandidate?,
        peerSocket: String? =null
    ) : this(peerSocket) {
        streamId = id
        msg = CandidateHandshakeMessage(licodeCandidate)
    }
}

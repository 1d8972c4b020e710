/*
 * Converts between the signalling layer's ICE server and candidate models and the WebRTC types,
 * and builds the media constraints used when creating offers and answers.
 */
package com.calmevo.video_core_av.peerconnection

import com.calmevo.video_core_av.networking.internal.models.IceServer
import com.calmevo.video_core_av.networking.internal.models.LicodeCandidate
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

/**
 * A null or blank username yields a server with no credentials; otherwise both the username and
 * the credential are set.
 */
internal fun IceServer.toWebRtcIceServer() =
    if (username.isNullOrBlank()) {
        PeerConnection.IceServer
            .builder(url)
            .createIceServer()
    } else {
        PeerConnection.IceServer
            .builder(url)
            .setUsername(username)
            .setPassword(credential)
            .createIceServer()
    }

/**
 * A null list gives an empty list, never null.
 */
fun List<IceServer>?.toWebRtcIceServers(): List<PeerConnection.IceServer> =
    this?.map {
        it.toWebRtcIceServer()
    } ?: emptyList()

internal fun LicodeCandidate?.toIceCandidate(): IceCandidate? {
    // Null, blank and the literal markers "end" and "a=end" yield null, so the caller gets no
    // candidate to add.
    if (this == null || candidate.isNullOrBlank() || candidate == "end" || candidate == "a=end") {
        return null
    }
    return IceCandidate(sdpMid, sdpMLineIndex, candidate)
}

/**
 * Outgoing candidates get an "a=" prefix on their SDP line; a null candidate maps to
 * LicodeCandidate.End.
 */
fun IceCandidate?.toLicodeCandidate(): LicodeCandidate =
    this?.run {
        LicodeCandidate(
            sdpMLineIndex = sdpMLineIndex,
            sdpMid = sdpMid,
            candidate = "a=$sdp",
        )
    } ?: LicodeCandidate.End

internal fun emptyMediaConstraints(hasMultiparty: Boolean): MediaConstraints = MediaConstraints()

/**
 * Creates the constraints telling whether audio and video should be received
 */
internal fun createOfferConstraints(offerToReceiveAudio: Boolean?, offerToReceiveVideo: Boolean?) =
    MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", offerToReceiveAudio.toString()))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", offerToReceiveVideo.toString()))
    }

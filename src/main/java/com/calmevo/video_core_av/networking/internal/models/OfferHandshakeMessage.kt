package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.webrtc.SessionDescription

@Serializable
internal data class OfferHandshakeMessage(
    @Transient
    private val sessionDescription: SessionDescription? = null,
    override val type: String = "offer"
) : AbstractHandshakeMessage() {

    /**
     * Only sdp is serialized; the transient description is null after decoding, so this string
     * alone carries the offer.
     */
    var sdp: String? = sessionDescription?.description

    // Falls back to an offer built from the serialized sdp when no description was given
    fun getSessionDescription(): SessionDescription {
        if (sessionDescription == null) return SessionDescription(SessionDescription.Type.OFFER, sdp)
        return sessionDescription!!
    }
}

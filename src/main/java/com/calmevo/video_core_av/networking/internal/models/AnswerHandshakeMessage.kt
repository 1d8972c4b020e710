/*
 * Carries an SDP answer. The SessionDescription is transient, so only sdp and type are serialized,
 * and a decoded instance rebuilds the description from sdp.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.webrtc.SessionDescription

@Serializable
data class AnswerHandshakeMessage(
    @Transient private val sessionDescription: SessionDescription? = null,
    override val type: String = "answer"
) : AbstractHandshakeMessage() {
    /**
     * Set from the description when constructed directly; after decoding it holds the received
     * text.
     */
    var sdp = sessionDescription?.description

    // Falls back to a description rebuilt from the deserialized sdp
    fun getSessionDescription(): SessionDescription = sessionDescription ?: SessionDescription(SessionDescription.Type.ANSWER, sdp)
}

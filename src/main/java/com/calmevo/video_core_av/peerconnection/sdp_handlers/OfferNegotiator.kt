package com.calmevo.video_core_av.peerconnection.sdp_handlers

import com.calmevo.video_core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.calmevo.video_core_av.peerconnection.listeners.PeerConnectionListener
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Negotiator of the offer during sdp exchange,
 * it extends [SdpCallback]
 *
 * @param peerConnection
 * @param peerConnectionMediaConstraints
 * @param bandwidthThrottlingStrategy
 * @param callFlowOptions
 * @param peerConnectionHandshakeListener
 */
class OfferNegotiator(
    private val peerConnection: PeerConnection,
    private val peerConnectionMediaConstraints: MediaConstraints,
    private val bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy?,
    callFlowOptions: SdpHandlerBase?,
    private val peerConnectionHandshakeListener: PeerConnectionListener
) : SdpCallback {

    /**
     * Starts a new negotiation with the [CreateOfferHandler]
     *
     */
    override fun onSuccess() {
        // Each success starts a fresh offer with a new handler. Call flow options are passed as
        // null rather than the constructor value.
        CreateOfferHandler(
            peerConnection,
            peerConnectionMediaConstraints,
            bandwidthThrottlingStrategy,
            null,
            peerConnectionHandshakeListener
        ).init()
    }

    /**
     * Restarts the ice and then starts a new negotiation with the [CreateOfferHandler]
     *
     */
    override fun onFailure() {
        // restartIce makes the next offer an ICE restart, so it must run before the new offer is
        // created.
        peerConnection.restartIce()
        CreateOfferHandler(
            peerConnection,
            peerConnectionMediaConstraints,
            bandwidthThrottlingStrategy,
            null,
            peerConnectionHandshakeListener
        ).init()
    }

    /**
     * Handles the created sdp with the [DefaultSdpHandler]
     *
     * @param sessionDescription
     */
    override fun onSdpCreated(sessionDescription: SessionDescription?) {
        // The created description is handed to a new DefaultSdpHandler built from the same
        // connection, constraints, strategy and listener.
        DefaultSdpHandler(
            peerConnection,
            peerConnectionMediaConstraints,
            bandwidthThrottlingStrategy,
            peerConnectionHandshakeListener
        ).init(sessionDescription)
    }
}

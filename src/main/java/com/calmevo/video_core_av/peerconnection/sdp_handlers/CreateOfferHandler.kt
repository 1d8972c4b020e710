package com.calmevo.video_core_av.peerconnection.sdp_handlers

import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.calmevo.video_core_av.peerconnection.listeners.PeerConnectionListener
import com.calmevo.video_core_av.utils.extensions.executeBlocking
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Handler of the offer creation of the sdp negotiation
 *
 * @param peerConnection
 * @param peerConnectionMediaConstraints
 * @param bandwidthThrottlingStrategy
 * @param callFlowOptions
 * @param peerConnectionHandshakeListener
 */
class CreateOfferHandler(
    private val peerConnection: PeerConnection,
    private val peerConnectionMediaConstraints: MediaConstraints,
    bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy?,
    callFlowOptions: SdpHandlerBase?,
    peerConnectionHandshakeListener: PeerConnectionListener
) : SdpHandler(peerConnection, bandwidthThrottlingStrategy, callFlowOptions, peerConnectionHandshakeListener) {

    /**
     * Answer requests are ignored here; this handler only drives the offer side of the
     * negotiation.
     */
    override fun handleAnswerRequest(description: SessionDescription?) { }

    override fun handleRemoteDescription(description: SessionDescription?) {
        executeBlocking {
            PrivatorCoreAV.apply {
                logger?.info(1, message = "Create offer")
                logger?.debug(1, message = "Create offer with constraints=$peerConnectionMediaConstraints")
            }
            // The handler itself is passed as the observer, so the created offer or the failure
            // comes back to it.
            getPeerConnection().createOffer(this, peerConnectionMediaConstraints)
        }
    }

    override fun handleLocalDescription(description: SessionDescription?) {
        // Setting the local description also runs through executeBlocking, the same way as offer
        // creation. A null description is passed through unchanged.
        executeBlocking(LocalOfferSetter(description))
    }

    override fun getPeerConnection() = peerConnection

    /**
     *  Class that implements a Function for setting the created offer
     *  as the local description for the peer connection [peerConnection]
     *
     * @param description
     */
    private inner class LocalOfferSetter(private val description: SessionDescription?) : () -> Unit {

        /**
         * Set the created offer as the local description for the peer connection [peerConnection]
         *
         */
        override fun invoke() {
            // Rebinding to the outer handler makes the setLocalDescription call below receive the
            // handler as its observer, not this function object.
            this@CreateOfferHandler.apply {
                PrivatorCoreAV.apply {
                    logger?.info(1, message = "Set created-offer as local description")
                    logger?.debug(1, message = "Set created-offer as local description for ${description?.description}")
                }
                getPeerConnection().setLocalDescription(this, description)
            }
        }
    }
}

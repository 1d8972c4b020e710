/*
 * Answers a remote session description. The received description is set as remote, then an answer
 * is created with the stored constraints, then that answer is set as local. Each peer connection
 * call passes this handler as its observer, so results come back through SdpHandler's callbacks.
 * There, the descriptionReady flag decides whether onSetSuccess leads to handleAnswerRequest or to
 * the handshake-complete notice. Info logs give only the type; debug logs also include the full
 * SDP text.
 */
package com.calmevo.video_core_av.peerconnection.sdp_handlers

import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.calmevo.video_core_av.peerconnection.listeners.PeerConnectionListener
import com.calmevo.video_core_av.utils.extensions.runBlocking
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * A generic implementation of a [SdpHandler]
 *
 * @param peerConnection instance of the required [PeerConnection] that uses the created [SdpObserver]
 * @param peerConnectionMediaConstraints specifies the constraints that the CreateAnswer applies when creating
 * a [SessionDescription]
 * @param bandwidthStrategy a strategy for sdp max band width modification
 */
class DefaultSdpHandler(
    private val peerConnection: PeerConnection,
    private val peerConnectionMediaConstraints: MediaConstraints,
    bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
    peerConnectionHandshakeListener: PeerConnectionListener,
) : SdpHandler(
    peerConnection = peerConnection,
    bandwidthStrategy = bandwidthStrategy,
    sessionDescriptor = null,
    peerConnectionHandshakeListener = peerConnectionHandshakeListener,
) {

    override fun handleRemoteDescription(sessionDescription: SessionDescription?) = runBlocking {
        PrivatorCoreAV.logger?.info(1, message = "Set received-${sessionDescription?.type} as remote description")
        PrivatorCoreAV.logger?.debug(1, message = "Set received-${sessionDescription?.type} as remote description for ${sessionDescription?.description}")
        // Completion arrives at onSetSuccess or onSetFailure in SdpHandler.
        getPeerConnection().setRemoteDescription(this@DefaultSdpHandler, sessionDescription)
    }

    /**
     * Receives the answer that onCreateSuccess has already edited for bandwidth and codecs.
     */
    override fun handleLocalDescription(sessionDescription: SessionDescription?) = runBlocking {
        PrivatorCoreAV.logger?.info(1, message = "Set created-answer as local description")
        PrivatorCoreAV.logger?.debug(1, message = "Set created-answer as local description for ${sessionDescription?.description}")
        // The flag is false by this point, so the following onSetSuccess reports the handshake as
        // complete.
        getPeerConnection().setLocalDescription(this@DefaultSdpHandler, sessionDescription)
    }

    override fun handleAnswerRequest(sessionDescription: SessionDescription?) = runBlocking {
        // A received answer needs no answer of its own, so nothing is created and this handler
        // starts no further step.
        if (sessionDescription?.type == SessionDescription.Type.ANSWER) return@runBlocking
        PrivatorCoreAV.logger?.info(1, message = "Create answer")
        PrivatorCoreAV.logger?.debug(1, message = "Create answer with constraints=$peerConnectionMediaConstraints")
        getPeerConnection().createAnswer(this@DefaultSdpHandler, peerConnectionMediaConstraints)
    }

    override fun getPeerConnection(): PeerConnection = peerConnection
}

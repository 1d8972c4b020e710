/*
 * Wraps one WebRTC peer connection for a single stream and acts as its observer. The constructor
 * builds the connection with Plan B SDP semantics and reports a failure through closeWithReason.
 * Incoming handshake messages are sorted by payload type and passed to abstract handlers that
 * subclasses implement. Outgoing local descriptions and ICE candidates go to statusListener,
 * tagged with the stream id and the last peerSocket seen. applyStreamConfig mutes or unmutes media
 * by switching sender encodings on or off.
 */
package com.calmevo.video_core_av.peerconnection

import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.networking.internal.models.AnswerHandshakeMessage
import com.calmevo.video_core_av.networking.internal.models.CandidateHandshakeMessage
import com.calmevo.video_core_av.networking.internal.models.LicodeCandidate
import com.calmevo.video_core_av.networking.internal.models.LicodeHandshakeMessage
import com.calmevo.video_core_av.networking.internal.models.OfferHandshakeMessage
import com.calmevo.video_core_av.networking.internal.models.StreamConfig
import com.calmevo.video_core_av.peerconnection.listeners.HandshakeListener
import com.calmevo.video_core_av.peerconnection.listeners.PeerConnectionListener
import com.calmevo.video_core_av.utils.WebRtcEnvironment
import com.calmevo.video_core_av.utils.extensions.executeBlocking
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpParameters
import org.webrtc.SessionDescription

//TODO vedere se ha senso mantenerla interna
internal abstract class BasePeerConnection(
    var stream: Stream,
    iceServers: List<PeerConnection.IceServer?>?,
    private val peerConnectionStatusListener: HandshakeListener,
) : PeerConnection.Observer, PeerConnectionListener {

    var peerConnection: PeerConnection? = null
    /**
     * Null until the first handshake message arrives. After that it holds the latest message's
     * peer socket, which every outgoing message echoes back.
     */
    var peerSocket: String? = null
    var isReady = false

    init {
        try {
            PrivatorCoreAV.logger?.info(1, message = "Creating peerConnection...")
            peerConnection = peerConnection ?: run {
                val factory = WebRtcEnvironment.peerConnectionFactory
                val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.PLAN_B
                }
                // Passing this registers the object as observer, so connection events come back to
                // this class.
                factory.createPeerConnection(rtcConfig, this)
            }
            PrivatorCoreAV.logger?.info(1, message = "PeerConnection created")
        } catch (e: Throwable){
            e.printStackTrace()
            closeWithReason("Failed to create a peerConnection")
        }

    }

    /**
     * Receives every outgoing handshake message and every failure report from this class.
     */
    internal abstract val statusListener: HandshakeListener

    internal abstract fun onAnswerReceived(description: SessionDescription?)
    internal abstract fun onLocalMuteChanged(mute: Boolean)
    internal abstract fun dispose(isMuted: Boolean = true)
    internal abstract fun onOfferReceived(description: SessionDescription?)
    abstract fun onCandidateReceived(candidate: LicodeCandidate?)

    override fun onPeerConnectionClosed(peerConnection: PeerConnection) {
    }

    open fun sendIceCandidate(licodeCandidate: LicodeCandidate) {
        executeBlocking {
            PrivatorCoreAV.logger?.debug(1, message = "sendIceCandidate candidate: $licodeCandidate")
            // The candidate is wrapped with the stream id and the current peerSocket, the same way
            // local descriptions are sent.
            statusListener.onHandshakeMessage(this@BasePeerConnection, LicodeHandshakeMessage(stream.streamId, licodeCandidate, peerSocket))
        }
    }

    fun handleHandshakeMessage(licodeHandshakeMessage: LicodeHandshakeMessage) {
        val payload = licodeHandshakeMessage.msg
        // Stored before dispatch so that any reply a handler sends reaches the socket that sent
        // this message.
        this.peerSocket = licodeHandshakeMessage.peerSocket
        PrivatorCoreAV.logger?.info(1, message = "Received a licodeHandshakeMessage...")
        PrivatorCoreAV.logger?.debug(1, message = "Received licodeHandshakeMessage for peerSocket= $peerSocket  with content= $payload")
        // Payload types other than answer, offer and candidate are ignored silently.
        when (payload) {
            is AnswerHandshakeMessage -> onAnswerReceived(payload.getSessionDescription())
            is OfferHandshakeMessage -> onOfferReceived(payload.getSessionDescription())
            is CandidateHandshakeMessage -> onCandidateReceived(payload.candidate)
            else -> {
            }
        }
    }


    override fun onLocalDescriptionSet(
        peerConnection: PeerConnection,
        description: SessionDescription?
    ) {
        // Callbacks name the connection they concern; events for any other instance are dropped.
        if (peerConnection != this.peerConnection) return
        statusListener.onHandshakeMessage(this, LicodeHandshakeMessage(stream.streamId, description, peerSocket))
    }

    override fun onPeerConnectionError(peerConnection: PeerConnection, reason: String) {
        if (peerConnection != this.peerConnection) return
        executeBlocking {
            closeWithReason(reason)
        }
    }

    /**
     * Nothing is closed here; the failure is only reported to statusListener, which decides what
     * happens next.
     */
    fun closeWithReason(reason: String) {
        statusListener.onHandshakeFailed(this@BasePeerConnection, reason)
    }

    /**
     * Each sender's encodings are set active only when its kind is not muted. For example,
     * videoMuted=true with audioMuted=false turns video encodings off and keeps audio on.
     */
    fun applyStreamConfig(streamConfig: StreamConfig) {
        executeBlocking {
            peerConnection?.senders?.forEach {
                // Each kind is handled in its own runCatching, so an error on one sender or kind
                // does not stop the others.
                runCatching {
                    // A sender with no track gives a null kind, which never equals the constant,
                    // so that sender is skipped.
                    if (it.track()?.kind().equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {
                        val parameters: RtpParameters = it.parameters
                        parameters.encodings?.forEach { encoding -> encoding?.let { enc -> enc.active = !streamConfig.videoMuted } }
                        // The edited parameters only take effect once they are written back
                        // through setParameters.
                        it.setParameters(parameters)
                    }
                }
                runCatching {
                    if (it.track()?.kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                        val parameters: RtpParameters = it.parameters
                        parameters.encodings?.forEach { encoding -> encoding?.let { enc -> enc.active = !streamConfig.audioMuted } }
                        it.setParameters(parameters)
                    }
                }
            }
        }
    }
}

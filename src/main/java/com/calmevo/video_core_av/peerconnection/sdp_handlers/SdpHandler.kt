/*
 * Drives one side of an SDP offer/answer exchange as the observer of a PeerConnection. init stores
 * the received description and sets it as remote. Each creation or set result then returns through
 * the SdpObserver callbacks, which call the subclass hooks in turn. Every description that is kept
 * is rewritten first by the optional bandwidth strategy and then by the codec editor. init must
 * run first, because it starts the exchange and sets the flag that the set callbacks read.
 */
package com.calmevo.video_core_av.peerconnection.sdp_handlers

import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.calmevo.video_core_av.peerconnection.listeners.PeerConnectionListener
import com.calmevo.video_core_av.peerconnection.videoCodec.CodecSdpEditor
import com.calmevo.video_core_av.utils.extensions.runBlocking
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * An abstract [SdpObserver] that processes logic and tasks related
 * to the management of the exchange of SessionDescriptions between peers
 * which takes cares of the filtering of the received session descriptions
 * according to business rules that are defined by classes which extends this.
 *
 * Also it takes care of the Sdp modification related to codecs and bandwidth throttling policy.
 *
 * @see DefaultSdpHandler
 */
abstract class SdpHandler(
    private val peerConnection: PeerConnection,
    private val bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
    sessionDescriptor: SdpHandlerBase?,
    private val peerConnectionHandshakeListener: PeerConnectionListener,
) : SdpObserver {

    /**
     * The latest edited description: either the remote one from init or the created local one.
     * onSetSuccess passes it on.
     */
    private var sessionDescription: SessionDescription? = null
    /**
     * True from init with a non-null description until onCreateSuccess. It lets onSetSuccess tell
     * a finished remote set, which leads to an answer, from a finished local set, which ends the
     * handshake.
     */
    private var descriptionReady = false

    private val videoCodecSelector = CodecSdpEditor()

    protected abstract fun handleRemoteDescription(sessionDescription: SessionDescription?)

    protected abstract fun handleLocalDescription(sessionDescription: SessionDescription?)

    protected abstract fun handleAnswerRequest(sessionDescription: SessionDescription?)

    abstract fun getPeerConnection(): PeerConnection

    fun init(sessionDescription: SessionDescription? = null) {
        // The flag is set before the remote set starts, because that set's callback reads it. The
        // peer connection gets the argument as given, while the edited copy is stored.
        descriptionReady = sessionDescription != null
        applyDescription(sessionDescription)
        handleRemoteDescription(sessionDescription)
    }

    override fun onCreateFailure(error: String?) = runBlocking { logError("Failed to create a session description!! Reason of failure: $error") }

    override fun onCreateSuccess(sessionDescription: SessionDescription?) = runBlocking {
        // A null description is reported as an error, and the stored state is left unchanged.
        if (validateDescription(sessionDescription)) return@runBlocking

        descriptionReady = false
        applyDescription(sessionDescription)
        handleLocalDescription(this@SdpHandler.sessionDescription)
    }

    override fun onSetFailure(error: String?) = runBlocking { logError("Failed to set a session description!! Reason of failure: $error") }

    override fun onSetSuccess() = runBlocking {
        if (descriptionReady) {
            peerConnectionHandshakeListener.onPeerConnectionCreated(getPeerConnection())
            handleAnswerRequest(this@SdpHandler.sessionDescription)
        } else notifyHandshakeComplete()
    }

    /**
     * Logs an error and returns true when [sessionDescription] is missing
     */
    private fun validateDescription(sessionDescription: SessionDescription?): Boolean {
        if (sessionDescription == null) {
            logError("Session Description was null!!")
            return true
        }
        return false
    }

    private fun notifyHandshakeComplete() {
        if (validateDescription(sessionDescription)) return
        peerConnectionHandshakeListener.onLocalDescriptionSet(getPeerConnection(), sessionDescription)
    }

    private fun applyDescription(sessionDescription: SessionDescription?) {
        // Example: with a strategy throttling video at maxBandwidth 500 and a video section
        // carrying b=AS:2000, the line becomes b=AS:500 before the audio codec preference is
        // applied. If the codec editor returns null, the original input is stored.
        this.sessionDescription = sessionDescription?.let { sessionDescription ->
            val sdpWithFixedBandwidth = bandwidthStrategy?.overrideSDPMaxBw(sessionDescription) ?: sessionDescription
            videoCodecSelector.applyCodecPreferences(sdpWithFixedBandwidth, CodecSdpEditor.CodecPreference.AudioCodecPreference(), null) ?: sessionDescription
        }
    }

    private fun logError(message: String) {
        // Each failure is both logged and passed to the listener together with the peer
        // connection.
        PrivatorCoreAV.logger?.error(1, message = message)
        peerConnectionHandshakeListener.onPeerConnectionError(getPeerConnection(), message)
    }
}

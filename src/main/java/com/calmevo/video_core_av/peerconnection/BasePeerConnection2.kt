/*
 * Base observer for a WebRTC peer connection. It holds remote ICE candidates in a queue until the
 * connection has a remote description, then adds them. It turns connection-state changes into
 * handshake listener calls, guarded by the shared `isReady` flag. Local candidates go out through
 * `sendIceCandidate`, followed by `LicodeCandidate.End` once gathering completes. The queue is
 * drained both when a candidate arrives and when the peer connection is created, so candidates
 * that arrive before either step are not lost.
 */
package com.calmevo.video_core_av.peerconnection

import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.networking.internal.models.LicodeCandidate
import com.calmevo.video_core_av.peerconnection.listeners.HandshakeListener
import com.calmevo.video_core_av.utils.extensions.executeBlocking
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

internal abstract class BasePeerConnection2(
    stream: Stream,
    iceServers: List<PeerConnection.IceServer?>?,
    peerConnectionStatusListener: HandshakeListener
) : BasePeerConnection(stream, iceServers, peerConnectionStatusListener) {

    override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream?>?) {
    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<org.webrtc.IceCandidate?>?) {
    }

    override fun onIceConnectionReceivingChange(isReceivingChanged: Boolean) {
    }

    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
    }

    override fun onDataChannel(channel: DataChannel?) {
    }

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
    }

    /**
     * Thread-safe, because candidates are offered from signaling callbacks while `executeBlocking`
     * blocks drain them.
     */
    private val candidateQueue: Queue<IceCandidate> = ConcurrentLinkedQueue()


    /**
     * Does nothing while there is no remote description, so candidates stay queued until a later
     * call. The `?: return` stops the loop if another drain empties the queue between `peek` and
     * `poll`.
     */
    private fun addQueuedCandidates() {
        val remoteDescription = peerConnection?.remoteDescription
        if (remoteDescription != null) {
            while (candidateQueue.peek() != null) {
                val rc = candidateQueue.poll() ?: return
                PrivatorCoreAV.logger?.debug(1, message = "Adding remote candidate FROM queue to PeerConnection: ${rc.sdp}")
                peerConnection?.addIceCandidate(rc)
            }
        }
    }

    /**
     * Drops pending remote candidates so none is added after disposal.
     */
    override fun dispose(isMuted: Boolean) {
        candidateQueue.clear()
    }

    /**
     * `isReady` makes the listener calls edge-triggered. For example, CONNECTED, CONNECTED, CLOSED
     * gives one `onHandshakeStarted` and one `onHandshakeCompleted`. CLOSED without an earlier
     * CONNECTED reports nothing. FAILED always reports and resets the flag, so a later CONNECTED
     * starts again. Every other state is ignored.
     */
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        executeBlocking {
            PrivatorCoreAV.logger?.debug(1, message = "PeerConnection onConnectionChange state = ${newState}")
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    if (isReady) return@executeBlocking

                    isReady = true
                    statusListener.onHandshakeStarted(this@BasePeerConnection2)
                }
                PeerConnection.PeerConnectionState.FAILED -> {
                    isReady = false
                    statusListener.onHandshakeFailed(this@BasePeerConnection2, "PeerConnection failed")
                }
                PeerConnection.PeerConnectionState.CLOSED -> {
                    if (!isReady) return@executeBlocking

                    isReady = false
                    statusListener.onHandshakeCompleted(this@BasePeerConnection2)
                }
                else -> {}
            }
        }
    }

    override fun onIceCandidate(candidate: IceCandidate?) {
        PrivatorCoreAV.logger?.debug(1, message = "onIceCandidate candidate: ${candidate?.sdp}")
        sendIceCandidate(candidate.toLicodeCandidate())
    }

    override fun onIceCandidateError(event: IceCandidateErrorEvent?) {
        PrivatorCoreAV.logger?.warn(1, message = "onIceCandidateError: ${event?.errorText}, ${event?.errorCode}, ${event?.url}, ${event?.address}, ${event?.port}")
    }

    /**
     * Only COMPLETE sends the end marker, after all local candidates have been passed to
     * `sendIceCandidate`.
     */
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
        PrivatorCoreAV.logger?.debug(1, message = "onIceGatheringChange state change: $newState")
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            sendIceCandidate(LicodeCandidate.End)
        }
    }

    override fun onRenegotiationNeeded() {
        PrivatorCoreAV.logger?.error(1, message = "PeerConnection requested a new renegotiation, should not happen")
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
        PrivatorCoreAV.logger?.debug(1, message = "onSignalingChange state change: $newState")
    }

    /**
     * Candidates that cannot be converted are logged and dropped. Each accepted one is queued
     * first, then a drain is tried, so it waits in the queue if the remote description is not set
     * yet.
     */
    override fun onCandidateReceived(candidate: LicodeCandidate?) {
        val iceCandidate = candidate.toIceCandidate()
        if (iceCandidate == null) {
            PrivatorCoreAV.logger?.debug(1, message = "Discarding remote candidate: $candidate")
            return
        }

        val offer = candidateQueue.offer(iceCandidate)
        PrivatorCoreAV.logger?.debug(1, message = "Offer candidate to queue ${iceCandidate.sdp}, added: $offer")
        executeBlocking { addQueuedCandidates() }
    }

    /**
     * `super` runs first. The queue is drained only when the stored `peerConnection` is the
     * instance passed in. This adds any candidates that were received before this point.
     */
    override fun onPeerConnectionCreated(peerConnection: PeerConnection) {
        super.onPeerConnectionCreated(peerConnection)
        if (this.peerConnection != peerConnection) return
        executeBlocking { addQueuedCandidates() }
    }
}

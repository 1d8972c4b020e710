/*
 * Peer connection for a single stream whose SDP exchange is driven by an `OfferNegotiator` created
 * in `init`. Construction also registers a stats command keyed by `id`. Remote media-stream events
 * are forwarded to the `StreamListener`. An ICE disconnect schedules a delayed restart through
 * `sdpHandler.onFailure()`. `addStream` attaches local media and starts the offer via
 * `onLocalMuteChanged(true)`. `dispose` clears the listener and handler, cancels the coroutine
 * scope, removes the stats command and closes the connection.
 */
package com.calmevo.video_core_av.peerconnection

import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.calmevo.video_core_av.peerconnection.listeners.HandshakeListener
import com.calmevo.video_core_av.peerconnection.listeners.StreamListener
import com.calmevo.video_core_av.peerconnection.sdp_handlers.OfferNegotiator
import com.calmevo.video_core_av.peerconnection.sdp_handlers.SdpCallback
import com.calmevo.video_core_av.peerconnection.sdp_handlers.SdpHandlerBase
import com.calmevo.video_core_av.utils.extensions.executeBlocking
import com.calmevo.video_core_av.utils.logging.InternalStatsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import java.util.UUID

internal class StreamPeerConnection(
    stream: Stream,
    private val isSender: Boolean,
    private val isReceiver: Boolean,
    iceServers: List<PeerConnection.IceServer?>?,
    hasAudio: Boolean,
    hasVideo: Boolean,
    bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy?,
    options: SdpHandlerBase?,
    streamListener: StreamListener?,
    peerConnectionStatusListener: HandshakeListener
) : BasePeerConnection2(stream, iceServers, peerConnectionStatusListener) {

    /**
     * Created on first access inside `init`. It stays fixed for the object's lifetime, so the same
     * key is used to add and later remove the stats command.
     */
    val id by lazy { UUID.randomUUID().toString() }
    /**
     * Pending delayed ICE restart. It is cancelled on every ICE state change.
     */
    private var iceRestartJob: Job? = null

    private var streamListener: StreamListener? = streamListener
    override var statusListener = peerConnectionStatusListener
    private var sdpHandler: SdpCallback? = null
    /**
     * Cancelled in `dispose`, which also cancels any pending restart job.
     */
    private val scope by lazy {
        CoroutineScope(Dispatchers.Default)
    }

    init {
        // The command reads `peerConnection` each time it runs, so after `dispose` sets it to null
        // no stats request is made.
        InternalStatsLogger.addCommand(id) { block ->
            peerConnection?.getStats({ statsReports ->
                block(statsReports)
            }, null)
        }

        val sdpConstraints = createOfferConstraints(hasAudio, hasVideo)
        // `peerConnection!!` requires the base constructor to have created the connection already,
        // otherwise construction throws `NullPointerException`.
        sdpHandler = OfferNegotiator(peerConnection!!, sdpConstraints, bandwidthThrottlingStrategy, options, this)
    }

    fun getSdpHandler() = sdpHandler

    override fun onAddStream(mediaStream: MediaStream?): Unit = executeBlocking {
        stream.mediaStream = mediaStream
        streamListener?.onStreamAdded(stream)
    }

    override fun onTrack(rtpTransceiver: RtpTransceiver?) { }

    /**
     * Any new state cancels a pending restart. For example, DISCONNECTED at 0 s and CONNECTED at
     * 1.5 s means no restart. Staying disconnected past 2 s calls `sdpHandler.onFailure()`.
     */
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        PrivatorCoreAV.logger?.info(1, message = "onIceConnectionChange")
        PrivatorCoreAV.logger?.debug(1, message = "onIceConnectionChange state=$newState")
        this.iceRestartJob?.cancel()
        when (newState) {
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                // no delayed ICE restart when this connection is both sender and receiver
                if (isReceiver && isSender) return

                this.iceRestartJob = scope.launch {
                    delay(2_000L)
                    executeBlocking {
                        // Skips the restart if `dispose` cancelled the scope during the delay.
                        if (!scope.isActive) return@executeBlocking
                        PrivatorCoreAV.logger?.debug(1, message = "restartIce")
                        sdpHandler?.onFailure()
                    }
                }
            }
            else -> {}
        }
    }

    override fun onRemoveStream(mediaStream: MediaStream?): Unit = executeBlocking {
        PrivatorCoreAV.logger?.error(1, message = "MediaStream $mediaStream got removed from peerConnection")
        streamListener?.onStreamRemoved(stream)
    }

    /**
     * Only `video == true` triggers `onSuccess()`; `false` is ignored.
     */
    override fun onLocalMuteChanged(video: Boolean) {
        if (video) sdpHandler?.onSuccess()
    }

    /**
     * Local offers and answers both go to the same `onSdpCreated`.
     */
    override fun onOfferReceived(localOffer: SessionDescription?) {
        sdpHandler?.onSdpCreated(localOffer)
    }

    override fun onAnswerReceived(localAnswer: SessionDescription?) {
        sdpHandler?.onSdpCreated(localAnswer)
    }

    override fun dispose(isMuted: Boolean) {
        // `super` clears the candidate queue. Nulling the listener and handler makes later
        // callbacks do nothing.
        super.dispose(isMuted)
        streamListener = null
        sdpHandler = null
        scope.cancel()
        PrivatorCoreAV.logger?.info(1, message = "Disposing peerConnection...")
        InternalStatsLogger.removeCommand(id)
        // A failing `close()` is logged rather than thrown, and `peerConnection` then stays
        // non-null.
        try {
            peerConnection?.close()
            peerConnection = null
            PrivatorCoreAV.logger?.info(1, message = "PeerConnection disposed")
        } catch (t: Throwable) {
            PrivatorCoreAV.logger?.error(1, message = "PeerConnection failed to dispose ${t.localizedMessage}")
        }
    }

    /**
     * `stream` and `peerSocket` are replaced before the null check. A null media stream returns
     * without starting an offer or notifying the listener. If `addStream` throws,
     * `onHandshakeFailed` is reported and no offer is made.
     */
    fun addStream(stream: Stream, peerSocket: String?) {
        this.stream = stream
        this.peerSocket = peerSocket
        PrivatorCoreAV.logger?.info(2, message = "Add stream to peerConnection")
        PrivatorCoreAV.logger?.debug(2, message = "Adding to peerConnection stream =$stream for peerSocket= $peerSocket")
        if (stream.mediaStream == null) {
            PrivatorCoreAV.logger?.error(1, message = "MediaStream was null stream= $stream")
            return
        } else {
            try {
                peerConnection?.addStream(stream.mediaStream)
            } catch (exception: Throwable) {
                PrivatorCoreAV.logger?.error(1, message = "MediaStream got removed from peerConnection")
                statusListener.onHandshakeFailed(this, "MediaStream has been disposed")
                return
            }
        }
        PrivatorCoreAV.logger?.info(2, message = "Create offer")
        // This calls sdpHandler.onSuccess(), which starts the offer.
        onLocalMuteChanged(true)
    }

    companion object
}

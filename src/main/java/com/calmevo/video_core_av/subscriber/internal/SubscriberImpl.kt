/*
 * Drives the subscription to one remote stream over a licode channel and a peer connection, and
 * reports every change to a proxied observer collection. subscribe registers the channel listener,
 * applies the options, creates the peer connection and asks the channel to subscribe; the
 * channel's success reply calls onSubscribed, which moves the state to SUBSCRIBED. Handshake
 * messages travel both ways: from the channel through licodeListener.onHandshake and
 * handleLicodeMessage into the peer connection, and from the peer connection through
 * peerConnectionListener back to the channel. dispose and fail both end in finish, which runs only
 * once: after FAILED or DISPOSED, later calls just log a warning.
 */
package com.calmevo.video_core_av.subscriber.internal

import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.networking.internal.licode.LicodeChannel
import com.calmevo.video_core_av.networking.internal.licode.LicodeRoomConnection
import com.calmevo.video_core_av.networking.internal.models.LicodeHandshakeMessage
import com.calmevo.video_core_av.networking.internal.models.QualityConfig
import com.calmevo.video_core_av.networking.internal.models.QualityHandshakeMessage
import com.calmevo.video_core_av.networking.internal.models.QualityLayer
import com.calmevo.video_core_av.networking.internal.models.RoomProperties
import com.calmevo.video_core_av.networking.internal.models.StreamConfig
import com.calmevo.video_core_av.networking.models.MuteStreamOption
import com.calmevo.video_core_av.networking.models.PubSubOptions
import com.calmevo.video_core_av.peerconnection.BasePeerConnection
import com.calmevo.video_core_av.peerconnection.StreamPeerConnection
import com.calmevo.video_core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.calmevo.video_core_av.peerconnection.listeners.HandshakeListener
import com.calmevo.video_core_av.peerconnection.listeners.StreamListener
import com.calmevo.video_core_av.room.RoomInfo
import com.calmevo.video_core_av.room.RoomType
import com.calmevo.video_core_av.subscriber.Subscriber
import com.calmevo.video_core_av.subscriber.SubscriberObserver
import com.calmevo.video_core_av.subscriber.SubscriberObserverCollection
import com.calmevo.video_core_av.subscriber.SubscriberState
import com.calmevo.video_core_av.subscriber.VideoFpsQuality
import com.calmevo.video_core_av.subscriber.VideoResolutionQuality
import com.calmevo.video_core_av.utils.FrameRateMonitor
import com.calmevo.video_core_av.utils.extensions.blockingExecute
import com.calmevo.video_core_av.utils.extensions.createCompletionService
import com.calmevo.video_utils.observer.BaseObserverCollection

import java.lang.reflect.Proxy
import java.util.HashMap
import java.util.UUID

import org.json.JSONException

/**
 * roomInfo decides whether the peer connection also receives (any room type except ROUTED) and
 * supplies its ICE servers; a null roomInfo counts as not ROUTED.
 */
internal class SubscriberImpl(stream: Stream, @Transient private val roomInfo: RoomInfo?, licodeChannel: LicodeChannel?) : InternalSubscriber {

    /**
     * Created on first access and fixed afterwards; equals and hashCode rely on it alone, so two
     * instances for the same stream are never equal.
     */
    override val id: String by lazy { UUID.randomUUID().toString() }

    /**
     * A dynamic proxy: every call on it, including add, remove and clear, reaches the
     * BaseObserverCollection handler with the method and its arguments.
     */
    @Transient
    val observers: SubscriberObserverCollection = Proxy.newProxyInstance(
        SubscriberObserverCollection::class.java.classLoader,
        arrayOf(SubscriberObserverCollection::class.java),
        BaseObserverCollection<SubscriberObserverCollection>(createCompletionService())
    ) as SubscriberObserverCollection
    override var stream: Stream = stream
    /**
     * Moves SUBSCRIBING, SUBSCRIBED, UN_SUBSRIBING, then back to UN_SUBSCRIBED; FAILED and
     * DISPOSED are set only by finish, and finish never leaves them.
     */
    override var state: SubscriberState = SubscriberState.UN_SUBSCRIBED
    /**
     * Starts from the stream's own audio and video flags; setOptions can only narrow them.
     */
    override val options: PubSubOptions = PubSubOptions(withAudio = stream.hasAudio, withVideo = stream.hasVideo).also { MuteStreamOption(audio = false, video = false) }

    @Transient
    private var licodeChannel: LicodeChannel? = licodeChannel

    @Transient
    private var peerConnectionAgent: BasePeerConnection? = null

    private var bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy? = null

    /**
     * Manages the LicodeRoomConnection messages
     */
    private val licodeListener = object : LicodeRoomConnection {

        override fun onStreamConnectionFailed(reason: String?) {
            // The failure reason is compared with this stream's id, so only failures that name
            // this stream trigger fail.
            if (reason != this@SubscriberImpl.stream.streamId) return
            PrivatorCoreAV.logger?.info(4, message = "Subscriber did not connect to room.")
            PrivatorCoreAV.logger?.debug(4, message = "Subscriber = ${this@SubscriberImpl} did not connect to room.")
            fail("Subscriber failed to connect to the room.")
        }

        override fun updateStreamAttributes(streamId: String, streamConfig: StreamConfig, originator: String?) {
            if (this@SubscriberImpl.stream.streamId != streamId) return
            // Compared against the remote copy, so only a real change goes through; both the
            // remote and local flags are updated. The observer is told only when audioMuted, the
            // value applyMuteOptions last captured, is false, so a locally muted track records
            // remote changes silently.
            if (this@SubscriberImpl.stream.hasAudio && this@SubscriberImpl.stream.remote?.isAudioMuted != streamConfig.audioMuted) {
                this@SubscriberImpl.stream.remote?.isAudioMuted = streamConfig.audioMuted
                this@SubscriberImpl.stream.isAudioMuted = streamConfig.audioMuted
                if (!audioMuted)
                    observers.onLocalSubscriberAudioMuted(this@SubscriberImpl, streamConfig.audioMuted)
            }
            if (this@SubscriberImpl.stream.hasVideo && this@SubscriberImpl.stream.remote?.isVideoMuted != streamConfig.videoMuted) {
                this@SubscriberImpl.stream.remote?.isVideoMuted = streamConfig.videoMuted
                this@SubscriberImpl.stream.isVideoMuted = streamConfig.videoMuted
                // Stops quality reports while the remote video is muted and restarts them once it
                // is unmuted.
                if (streamConfig.videoMuted) frameRateMonitor.detach(this@SubscriberImpl.stream)
                else frameRateMonitor.attach(this@SubscriberImpl.stream)
                if (!videoMuted)
                    observers.onLocalSubscriberVideoMuted(this@SubscriberImpl, streamConfig.videoMuted)
            }
            // Unlike the mute flags, this check needs no hasVideo and has no local flag that
            // suppresses the observer call.
            if (this@SubscriberImpl.stream.remote?.isScreenshare != streamConfig.screen) {
                this@SubscriberImpl.stream.remote?.isScreenshare = streamConfig.screen
                this@SubscriberImpl.stream.isScreenshare = streamConfig.screen
                observers.onLocalSubscriberStartedScreenSharing(this@SubscriberImpl, streamConfig.screen)
            }
        }

        override fun onHandshake(licodeHandshakeMessage: LicodeHandshakeMessage) {
            handleLicodeMessage(licodeHandshakeMessage)
        }

        override fun addStream(stream: Stream) { }

        override fun onConnected() { }

        override fun removeStream(reason: String) {}

        override fun onDisconnected() {}

        override fun onRecordingError(streamId: String, error: String, message: String) {}

        override fun onReconnecting() {}

        override fun onPublishRequest(streamId: String, peerSocket: String) {}

        override fun onError(token: String?) {}

        override fun onUnpublishRequest(oldId: String?, peerSocket: String) {}

        override fun onRoomJoined(roomProperties: RoomProperties, streams: HashMap<String, Stream>) {}

        override fun clearStreams() {}
    }

    /**
     * Reports width, height and fps to the observers; it is attached when the stream is added or
     * its video unmuted, and detached on removal or mute.
     */
    private val frameRateMonitor = FrameRateMonitor { width, height, fps ->
        observers.onLocalSubscriberChangedVideoQuality(this@SubscriberImpl, width, height, fps)
    }

    /**
     * Manages the stream messages
     */
    private val streamListener = object : StreamListener {

        override fun onStreamAdded(stream: Stream) {
            // Replaces the stream field with the peer connection's instance, so every later
            // streamId check and mute update uses this object.
            this@SubscriberImpl.stream = stream
            observers.onLocalSubscriberAdded(this@SubscriberImpl)
            frameRateMonitor.attach(stream)
        }

        override fun onStreamRemoved(stream: Stream) {
            frameRateMonitor.detach(stream)
        }
    }

    /**
     * Manages the peer connection messages
     */
    private val peerConnectionListener = object : HandshakeListener {

        override fun onHandshakeStarted(peerConnectionAgent: BasePeerConnection) {
            // true marks the handshake as in progress; completion, and also finish, report false.
            observers.onLocalSubscriberConnected(this@SubscriberImpl, true)
        }

        override fun onHandshakeCompleted(peerConnectionAgent: BasePeerConnection) {
            observers.onLocalSubscriberConnected(this@SubscriberImpl, false)
        }

        override fun onHandshakeMessage(peerConnectionAgent: BasePeerConnection, licodeHandshakeMessage: LicodeHandshakeMessage) {
            // Outgoing handshakes are dropped outside SUBSCRIBING and SUBSCRIBED, for example
            // while unsubscribing or after finish.
            if (state != SubscriberState.SUBSCRIBING && state != SubscriberState.SUBSCRIBED) return
            this@SubscriberImpl.licodeChannel?.sendHandshake(licodeHandshakeMessage)
        }

        override fun onHandshakeFailed(peerConnectionAgent: BasePeerConnection, reason: String) {
            // Goes through fail, so the channel is unsubscribed before the state becomes FAILED.
            fail(reason)
        }
    }

    @Throws(JSONException::class)
    override fun subscribe(): Subscriber {
        // Fails before the state ever leaves UN_SUBSCRIBED, so unsubscribe inside fail returns
        // early and finish moves straight to FAILED and clears the observers, which leaves the
        // instance unusable.
        if (stream.isBroadcast) {
            val errorMsg = "subscription failed, you can't subscribe to a broadcast"
            PrivatorCoreAV.logger?.error(4, message = "Subscribing failed, you can't subscribe to a broadcast")
            fail(errorMsg)
            return this
        }

        // Must be set before the channel request, since onSubscribed ignores replies unless the
        // state is SUBSCRIBING.
        state = SubscriberState.SUBSCRIBING
        observers.onLocalSubscriberStateChanged(this, state)

        PrivatorCoreAV.logger?.info(4, message = "subscribing...")

        // Registered before the subscribe request so handshake replies reach handleLicodeMessage.
        licodeChannel?.addObserver(licodeListener)
        // Re-applies the current options, which writes their audio and video flags and any mute
        // settings onto the stream.
        setOptions(options)
        stream.mediaStream = null // free old media stream

        if (peerConnectionAgent === null) {
            peerConnectionAgent = StreamPeerConnection(
                stream = stream,
                isSender = true,
                isReceiver = roomInfo?.roomType != RoomType.ROUTED,
                iceServers = roomInfo?.iceServers,
                hasAudio = options.withAudio,
                hasVideo = options.withVideo,
                bandwidthThrottlingStrategy = bandwidthThrottlingStrategy,
                null,
                streamListener = streamListener,
                peerConnectionStatusListener = peerConnectionListener
            )
        }

        // Success goes to onSubscribed; a failure is logged with its reason and turned into a
        // generic fail message.
        licodeChannel?.subscribe(stream, options.muteStream, {
            onSubscribed()
        }, {
            PrivatorCoreAV.logger?.error(4, message = "Subscribing failed with reason = $it")
            fail("subscription failed")
        })

        return this
    }

    override fun unsubscribe() {
        // A no-op in any other state, so calling fail before subscribing skips straight to finish.
        if (state != SubscriberState.SUBSCRIBED &&
            state != SubscriberState.SUBSCRIBING
        ) return
        PrivatorCoreAV.logger?.info(4, message = "subscriber unsubscribing...")

        state = SubscriberState.UN_SUBSRIBING
        observers.onLocalSubscriberStateChanged(this, state)

        // Restores the local flags from the remote copy; a null remote gives false for all three.
        this@SubscriberImpl.stream.isVideoMuted = stream.remote?.isVideoMuted == true
        this@SubscriberImpl.stream.isAudioMuted = stream.remote?.isAudioMuted == true
        this@SubscriberImpl.stream.isScreenshare = stream.remote?.isScreenshare == true

        // The state moves to UN_SUBSCRIBED without waiting for a reply; a late success reply is
        // then dropped by the SUBSCRIBING check in onSubscribed.
        licodeChannel?.unsubscribe(stream)
        licodeChannel?.removeObserver(licodeListener)

        state = SubscriberState.UN_SUBSCRIBED
        observers.onLocalSubscriberStateChanged(this, state)
    }

    override fun disableVideo(disabled: Boolean) {
        blockingExecute {
            // null for audio leaves the audio track untouched.
            applyMuteOptions(null, disabled)
        }
    }

    override fun disableAudio(disabled: Boolean) {
        blockingExecute {
            applyMuteOptions(disabled, null)
        }
    }

    /**
     * Sends one quality layer as a handshake for this stream, whatever the state; with a null
     * channel nothing is sent, and the same subscriber is still returned.
     */
    override fun setQuality(videoResolutionQuality: VideoResolutionQuality, videoFpsQuality: VideoFpsQuality): Subscriber {
        val msg = LicodeHandshakeMessage()
        msg.streamId = stream.streamId
        msg.msg = QualityHandshakeMessage(
            QualityConfig(
                QualityLayer(
                    videoResolutionQuality,
                    videoFpsQuality
                )
            )
        )
        PrivatorCoreAV.logger?.debug(4, message = "Requested to change quality for subscriber ${msg.msg}")
        licodeChannel?.sendHandshake(msg)

        return this
    }

    override fun addSubscribeObserver(observer: SubscriberObserver): Subscriber {
        observers.add(observer)
        return this@SubscriberImpl
    }

    override fun removeSubscribeObserver(observer: SubscriberObserver): Subscriber {
        observers.remove(observer)
        return this@SubscriberImpl
    }

    override fun dispose() {
        PrivatorCoreAV.logger?.info(4, message = "dispose subscriber")
        PrivatorCoreAV.logger?.debug(4, message = "disposing $this")

        // The callback clears the observers only after they have seen the DISPOSED state change.
        finish(SubscriberState.DISPOSED) {
            observers.clear()
            PrivatorCoreAV.logger?.info(4, message = "subscriber disposed")
        }
    }

    fun fail(reason: String) {
        // Runs before finish, which nulls the channel, so the channel can still be told to
        // unsubscribe. If finish has already run, the error is never reported.
        unsubscribe()
        finish(SubscriberState.FAILED) {
            observers.onLocalSubscriberError(this@SubscriberImpl, reason)
            observers.clear()
        }
    }

    /**
     * Snapshots of the stream's mute flags, taken by applyMuteOptions while SUBSCRIBED;
     * updateStreamAttributes reads them to decide whether to notify.
     */
    private var audioMuted = false
    private var videoMuted = false

    /**
     * Order matters: dispose the peer connection, report disconnected, announce the final state,
     * drop the channel and media, then run the callback so it sees the final state.
     */
    fun finish(finalState: SubscriberState, callback: () -> Unit) {
        if (state == SubscriberState.FAILED ||
            state == SubscriberState.DISPOSED
        ) {
            PrivatorCoreAV.logger?.warn(4, message = "subscriber already cleared")
            return
        }

        PrivatorCoreAV.logger?.info(4, message = "subscriber clearing...")

        peerConnectionAgent?.dispose()

        observers.onLocalSubscriberConnected(this@SubscriberImpl, false)

        state = finalState
        observers.onLocalSubscriberStateChanged(this, state)

        licodeChannel = null
        stream.mediaStream = null

        callback()
    }

    private fun applyMuteOptions(audioDisabled: Boolean?, videoDisabled: Boolean?) {
        // The setters' results count as "changed"; a null argument counts as unchanged.
        val audioEnabledChanged = if (audioDisabled != null) stream.setAudioEnabled(!audioDisabled) else false
        val videoEnabledChanged = if (videoDisabled != null) stream.setVideoEnabled(!videoDisabled) else false

        if (!audioEnabledChanged && !videoEnabledChanged) return

        // Before subscription only the stream's own flags change; no snapshot is taken and no
        // update is sent. Example: disableVideo(true) while SUBSCRIBED, with a change reported,
        // captures videoMuted, may detach the monitor and sends the stream config.
        if (state != SubscriberState.SUBSCRIBED) return

        audioMuted = stream.isAudioMuted
        videoMuted = stream.isVideoMuted
        if (videoMuted) frameRateMonitor.detach(stream)
        else frameRateMonitor.attach(stream)

        licodeChannel?.updateStreamConfig(stream)
    }

    private fun handleLicodeMessage(msg: LicodeHandshakeMessage): Boolean {
        // Returns false for terminal states and for other streams' messages; otherwise it needs
        // peerConnectionAgent, which subscribe creates right after registering the listener.
        if (state === SubscriberState.DISPOSED) return false
        if (state === SubscriberState.FAILED) return false

        if (msg.streamId != stream.streamId) return false
        PrivatorCoreAV.logger?.debug(4, message = "Subscriber received a licode message ${msg.msg}")
        peerConnectionAgent!!.handleHandshakeMessage(msg)
        return true
    }

    fun onSubscribed() {
        // A null channel means finish has already run, so only an error is reported and the state
        // stays unchanged.
        if (licodeChannel == null) {
            observers.onLocalSubscriberError(this, "Failed to subscribe!")
            return
        }

        // A reply that arrives after unsubscribe is ignored.
        if (state != SubscriberState.SUBSCRIBING) return

        // Passes whether the room is ROUTED; a null roomInfo passes false.
        peerConnectionAgent?.onLocalMuteChanged(roomInfo?.roomType == RoomType.ROUTED)

        state = SubscriberState.SUBSCRIBED
        observers.onLocalSubscriberStateChanged(this, state)

        PrivatorCoreAV.logger?.debug(4, message = "Subscriber $this subscribed")
    }

    override fun setOptions(pubSubOptions: PubSubOptions): Subscriber {
        // Combines the request with the stream's current flags, then writes the result back onto
        // the stream, so media once turned off stays off. Example: hasVideo true, withVideo false
        // gives false; a later withVideo true still gives false && true = false.
        options.withAudio = stream.hasAudio && pubSubOptions.withAudio
        options.withVideo = stream.hasVideo && pubSubOptions.withVideo
        options.muteStream = pubSubOptions.muteStream
        stream.hasAudio = options.withAudio
        stream.hasVideo = options.withVideo
        // Mute flags change only when muteStream is not null.
        options.muteStream?.let { stream.isAudioMuted = it.audio }
        options.muteStream?.let { stream.isVideoMuted = it.video }

        PrivatorCoreAV.logger?.debug(4, message = "Changed subscriber stream options $stream")
        return this
    }

    //region overrides
    override fun toString(): String {
        return "Subscriber(id=$id, stream=$stream, state=$state, options=$options, licodeChannel=$licodeChannel, roomInfo=$roomInfo, peerConnectionAgent=$peerConnectionAgent, bandwidthThrottlingStrategy=$bandwidthThrottlingStrategy)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact classes, so a subclass instance is never equal; after that only the id is
        // compared.
        if (SubscriberImpl::class.java != other?.javaClass) return false

        other as Subscriber

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses only id, which keeps it consistent with equals.
        return id.hashCode()
    }
    //endregion
}

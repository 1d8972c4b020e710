/*
 * Publishes one local capturer's stream into a room over a Licode signalling channel and tracks it
 * through UN_PUBLISHED, PUBLISHING, PUBLISHED and UN_PUBLISHING, and the end states FAILED and
 * DISPOSED. setCapturer must run first. It fixes the stream and starts a collector on the
 * capturer's state flow, which retries publish once capture starts and keeps the mute flags in
 * sync. publish asks the channel to publish, and the server's answer or a later publish request
 * leads to onReadyToStream, which builds one StreamPeerConnection per peer socket. Handshake
 * messages for those connections travel both ways through the channel listener. unpublish,
 * failWithReason and dispose tear this down, with clearPublisher as the shared end point that
 * detaches everything.
 */
package com.calmevo.video_core_av.publisher.internal

import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.BaseUser
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.capturer.Capturer
import com.calmevo.video_core_av.capturer.isApplication
import com.calmevo.video_core_av.capturer.isScreen
import com.calmevo.video_core_av.capturer.audio.AudioController
import com.calmevo.video_core_av.capturer.video.VideoController
import com.calmevo.video_core_av.networking.internal.ConnectionState
import com.calmevo.video_core_av.networking.internal.licode.LicodeChannel
import com.calmevo.video_core_av.networking.internal.licode.LicodeRoomConnection
import com.calmevo.video_core_av.networking.internal.models.LicodeHandshakeMessage
import com.calmevo.video_core_av.networking.internal.models.RoomProperties
import com.calmevo.video_core_av.networking.internal.models.StreamConfig
import com.calmevo.video_core_av.networking.models.MuteStreamOption
import com.calmevo.video_core_av.networking.models.PubSubOptions
import com.calmevo.video_core_av.peerconnection.BasePeerConnection
import com.calmevo.video_core_av.peerconnection.StreamPeerConnection
import com.calmevo.video_core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.calmevo.video_core_av.peerconnection.listeners.HandshakeListener
import com.calmevo.video_core_av.peerconnection.listeners.StreamListener
import com.calmevo.video_core_av.publisher.BroadcastingException
import com.calmevo.video_core_av.publisher.BroadcastingListener
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.publisher.PublisherObserver
import com.calmevo.video_core_av.publisher.PublisherObserverCollection
import com.calmevo.video_core_av.publisher.PublisherState
import com.calmevo.video_core_av.publisher.exceptions.PublisherException
import com.calmevo.video_core_av.room.RoomInfo
import com.calmevo.video_core_av.room.RoomType
import com.calmevo.video_core_av.room.RoomUser
import com.calmevo.video_core_av.utils.extensions.createCompletionService
import com.calmevo.video_core_av.utils.extensions.executeBlocking
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The constructor registers licodeListener on the channel at once, so room events can reach the
 * publisher before publish is called. Handlers that read the stream guard it either by a
 * publishing-state check or by an isInitialized test.
 */
internal class LocalPublisher constructor(
    override val user: BaseUser,
    @Transient var licodeChannel: LicodeChannel?
) : InternalPublisher {

    /**
     * Assigned only in setCapturer, from the capturer's own stream object. Reading it earlier
     * throws, which is why several methods test isInitialized first.
     */
    override lateinit var stream: Stream
    @Transient
    override var capturer: Capturer? = null
    /**
     * The room the publisher was last asked to join. It decides the routed-room behaviour in
     * handshake failures, broadcasts and peer connection setup.
     */
    var roomInfo: RoomInfo? = null
    override var broadcastId: String? = null
    override var isBroadcasting: Boolean = false

    /**
     * Handed to each StreamPeerConnection when it is built, so setting it affects only agents
     * created afterwards.
     */
    private var bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy? = null
    @Transient
    private var capturerStateJob: Job? = null

    @Transient
    override var state: PublisherState = PublisherState.UN_PUBLISHED

    /**
     * The random id is created on first read and then stays fixed for the life of the instance.
     * equals and hashCode depend on it.
     */
    private val idHolder = lazy { UUID.randomUUID().toString() }

    override val id: String
        get() = idHolder.value

    // Observer calls are dispatched to every registered observer through a dynamic proxy
    @Transient
    val observers: PublisherObserverCollection = Proxy.newProxyInstance(
        PublisherObserverCollection::class.java.classLoader,
        arrayOf(PublisherObserverCollection::class.java),
        BaseObserverCollection<PublisherObserver>(createCompletionService())
    ) as PublisherObserverCollection

    override var options: PubSubOptions = PubSubOptions()

    // Copy-on-write: unpublish walks the agents on the room's thread while a closing agent's
    // handshake completion removes it on the WebRTC thread.
    @Transient
    val peerConnectionAgents: MutableList<BasePeerConnection> = CopyOnWriteArrayList()

    /**
     * Stream add and remove events from the agents are ignored; the publisher reacts only to their
     * handshake events.
     */
    @Transient
    private val peerConnectionStreamListener = object : StreamListener {
        override fun onStreamAdded(stream: Stream) {}
        override fun onStreamRemoved(stream: Stream) {}
    }

    @Transient
    private val peerConnectionAgentListener: HandshakeListener =
        object : HandshakeListener {
            // Reports connected only while at most one agent is ready. With agents A and B both
            // ready the count is 2 and nothing is sent, so a second agent does not repeat the
            // notification.
            override fun onHandshakeStarted(peerConnectionAgent: BasePeerConnection) {

                with(peerConnectionAgents.count { it.isReady }) {
                    if (this > 1) return
                }
                observers.onLocalPublisherConnected(this@LocalPublisher, true)
            }

            override fun onHandshakeCompleted(peerConnectionAgent: BasePeerConnection) {
                // Outside PUBLISHING or PUBLISHED, a completed handshake belongs to an agent being
                // torn down, so it is disposed and dropped. Disconnected is reported only once no
                // remaining agent is ready.
                if (state != PublisherState.PUBLISHING && state != PublisherState.PUBLISHED) {
                    if (peerConnectionAgents.contains(peerConnectionAgent)) {
                        peerConnectionAgent.dispose()
                        peerConnectionAgents.remove(peerConnectionAgent)
                    }
                }
                // we have to be sure that no one of the peerconnection is active before calling the on disconnect
                if (peerConnectionAgents.any { it.isReady })
                    return
                observers.onLocalPublisherConnected(this@LocalPublisher, false)
            }

            // Outgoing signalling from an agent reaches the server only while publishing or
            // published. Messages produced during teardown are dropped.
            override fun onHandshakeMessage(
                peerConnectionAgent: BasePeerConnection,
                licodeHandshakeMessage: LicodeHandshakeMessage
            ) {
                if (state != PublisherState.PUBLISHING && state != PublisherState.PUBLISHED) return
                licodeChannel?.sendHandshake(licodeHandshakeMessage)
            }

            override fun onHandshakeFailed(
                peerConnectionAgent: BasePeerConnection,
                reason: String
            ) {
                // A handshake should succeed in Routed
                if (this@LocalPublisher.roomInfo?.roomType == RoomType.ROUTED)
                    // In other room types a failed handshake is ignored and the publisher keeps
                    // its current state.
                    failWithReason(reason)
            }
        }

    @Transient
    private val licodeListener = object : LicodeRoomConnection {
        // Room-level events that are not tied to this stream need no handling here.
        override fun onError(reason: String) {}

        // Only a failure reported for this publisher's stream id counts. The isInitialized test
        // keeps an event that arrives before setCapturer from reading the unset stream.
        override fun onStreamConnectionFailed(roomId: String?) {
            if (!this@LocalPublisher::stream.isInitialized || roomId != stream.streamId) return
            PrivatorCoreAV.logger?.info(2, message = "Publisher did not connect to room.")
            PrivatorCoreAV.logger?.debug(
                2,
                message = "Publisher = ${this@LocalPublisher} did not connect to room."
            )
            failWithReason("Publisher failed to connect to the room.")
        }

        override fun onConnected() {
        }

        override fun onDisconnected() {
        }

        override fun onReconnecting() {}

        override fun onRoomJoined(roomProperties: RoomProperties, streams: HashMap<String, Stream>) {}

        override fun clearStreams() {}

        // The server asks for a peer connection to a given peer socket. The request is matched on
        // stream id and turned into a ready onReadyToStream call that uses that socket for the new
        // agent.
        override fun onPublishRequest(streamId: String, peerSocket: String) {
            if (!this@LocalPublisher::stream.isInitialized) return
            PrivatorCoreAV.logger?.debug(
                2, message = "onReadyToStream expected= " + this@LocalPublisher.stream.streamId + " received=" +
                        "$streamId" + " current state =" + state
            )
            if (this@LocalPublisher.stream.streamId != streamId) {
                return
            }
            this@LocalPublisher.onReadyToStream(isReady = true, streamId = streamId, licodeId = peerSocket)
        }

        // Confirms the publish. Only the first matching add while PUBLISHING moves the state to
        // PUBLISHED, because a second call finds the state already changed. Observers hear of the
        // addition before the state change.
        override fun addStream(stream: Stream) {
            if (state != PublisherState.PUBLISHING) return
            if (this@LocalPublisher.stream.streamId != stream.streamId) return
            observers.onLocalPublisherAdded(this@LocalPublisher)

            state = PublisherState.PUBLISHED
            observers.onLocalPublisherStateChanged(this@LocalPublisher, state)
        }

        // Disposes only the agents whose peer socket and stream id both match, then moves to
        // UN_PUBLISHED even when no agent matched. filter returns a separate list, so removing
        // from peerConnectionAgents while walking it is allowed. Unlike unpublish, the listener
        // stays registered and the channel is not told to unpublish.
        override fun onUnpublishRequest(streamId: String?, licodeId: String) {
            if (state != PublisherState.PUBLISHING && state != PublisherState.PUBLISHED) return
            val matches =
                peerConnectionAgents.filter { it.peerSocket == licodeId && it.stream.streamId == streamId }
            with(matches.iterator()) {
                forEach { match ->
                    match.dispose(isMuted = false)
                    peerConnectionAgents.remove(match)
                }
            }
            state = PublisherState.UN_PUBLISHED
            observers.onLocalPublisherStateChanged(this@LocalPublisher, state)
        }

        override fun onHandshake(licodeHandshakeMessage: LicodeHandshakeMessage) {
            handleHandshake(licodeHandshakeMessage)
        }

        override fun updateStreamAttributes(
            streamId: String,
            streamConfig: StreamConfig,
            licodeId: String?
        ) {
            // A server-sent config is applied to every agent bound to the given peer socket;
            // without a peer socket nothing is applied.
            if (licodeId == null) return
            peerConnectionAgents.filter { it.peerSocket == licodeId }
                .forEach {
                    it.applyStreamConfig(streamConfig)
                }

        }

        override fun onRecordingError(streamId: String, status: String, message: String) {}

        override fun removeStream(streamId: String?) {}

    }

    init {
        init()
    }

    private fun init() {
        // The listener is registered once, at construction, and removed in unpublish or clearPublisher.
        licodeChannel?.addObserver(licodeListener)
    }

    // Synchronized: the capturer's Started state, handled on the WebRTC thread, retries a publish
    // that the room may be running at the same time, and only one of them may emit it.
    @Synchronized
    override fun publish(roomInfo: RoomInfo): Publisher {
        // Stored before any check below can return early, so a later Started capture state can
        // rerun publish with this room.
        this.roomInfo = roomInfo
        if (capturer == null) {
            throw PublisherException("Please set a capturer for the publisher!!")
        }
        when {
            // The checks run in order, and each failing one returns this without changing state;
            // only a missing capturer, above, throws. The second branch turns a repeated publish
            // while PUBLISHING or PUBLISHED into a no-op.
            this.licodeChannel == null || this.licodeChannel?.state != ConnectionState.CONNECTED -> {
                PrivatorCoreAV.logger?.warn(
                    2,
                    message = "Call room.publish(Publisher) when the room has been connected, otherwise nothing will be streamed."
                )
                return this
            }
            this.state != PublisherState.UN_PUBLISHED -> return this
            // A plain Stopped state is matched by equality and an Error by type. Either one blocks
            // publishing with only a warning.
            capturer?.state?.value == Capturer.State.Stopped || capturer?.state?.value is Capturer.State.Stopped.Error -> {
                PrivatorCoreAV.logger?.warn(
                    2,
                    message = "You have requested to publish, while the capturer is not running."
                )
                return this
            }
            capturer?.stream == null -> {
                observers.onLocalPublisherError(
                    this,
                    "The capturer has been not be started yet!!!."
                )
                return this
            }
            stream.roomUser == null -> {
                observers.onLocalPublisherError(this, "Failed to publish!")
                return this
            }
        }
        // PUBLISHING is set before the channel call, so addStream and handshake messages that
        // arrive in response are accepted.
        state = PublisherState.PUBLISHING
        observers.onLocalPublisherStateChanged(this@LocalPublisher, state)
        PrivatorCoreAV.logger?.info(2, message = "publishing...")
        // On success the callback gets the server's stream id. Only in a ROUTED room is the stream
        // ready at once; otherwise onReadyToStream just records the id, and agents are created as
        // onPublishRequest arrives for each peer socket. A failure goes through failWithReason and
        // ends in FAILED.
        licodeChannel?.publish(stream.roomUser!!, stream, roomInfo, null, {
            val isRouted = roomInfo.roomType == RoomType.ROUTED
            onReadyToStream(isRouted, it)
        }, {
            failWithReason(it)
        })

        return this
    }

    /**
     * Overwrites the stream's audio and video presence flags. The mute flags change only when the
     * options carry a muteStream, so null keeps the current ones. Nothing is sent to the server
     * here.
     */
    fun apply(pubSubOptions: PubSubOptions): Publisher {
        options = pubSubOptions
        stream.hasAudio = (options.withAudio)
        stream.hasVideo = (options.withVideo)
        options.muteStream?.let {
            stream.isAudioMuted = (it.audio)
            stream.isVideoMuted = (it.video)
        }
        PrivatorCoreAV.logger?.debug(2, message = "Changed publisher stream options $stream")
        return this
    }

    override fun setCapturer(
        capturer: Capturer,
        initialMuteStreamOpt: MuteStreamOption?
    ): Publisher {
        // Only the first capturer is accepted; later calls return unchanged while one is set, and
        // clearPublisher is what drops it.
        if (this.capturer != null) return this
        capturerStateJob?.cancel()
        this.capturer = capturer
        // Each state is handled inside executeBlocking, from a coroutine on the Default
        // dispatcher. The capturer is read again for each event, so states that arrive after
        // clearPublisher has nulled it are ignored.
        capturerStateJob = capturer.state
            .onEach { captureState ->
                executeBlocking {
                    val cap = this@LocalPublisher.capturer ?: return@executeBlocking
                    when (captureState) {
                        is Capturer.State.Started -> {
                            // Started reruns a publish that returned early because the capturer
                            // was not running. If the publisher is already past UN_PUBLISHED, or
                            // publish was never called, it only refreshes the mute flags.
                            if (this@LocalPublisher.state == PublisherState.UN_PUBLISHED && this@LocalPublisher.roomInfo != null) {
                                publish(this@LocalPublisher.roomInfo!!)
                            } else {
                                this@LocalPublisher.onCapturerStarted(cap)
                            }
                        }
                        is Capturer.State.Stopped.Error -> {
                            // A capture error fails the publisher only once publishing has begun;
                            // an unpublished publisher just stays idle.
                            if (this@LocalPublisher.state != PublisherState.UN_PUBLISHED) failWithReason(
                                captureState.reason
                            )
                        }
                        is Capturer.State.Stopped.Paused -> {
                            this@LocalPublisher.onCapturerPaused(cap)
                        }
                        else -> {}
                    }
                }
            }.launchIn(CoroutineScope(Dispatchers.Default))
        // Audio and video presence follow which controllers the capturer has. A screen or
        // application video source marks the stream as a screen share.
        val hasAudio = capturer.audio != null
        val hasVideo = capturer.video != null
        val isScreenShare = capturer.video.isScreen() || capturer.video.isApplication()
        stream = capturer.stream.apply {
            isScreenshare = isScreenShare
            roomUser = RoomUser(this@LocalPublisher.user.userAlias)
        }
        // The initial mute option, which may be null, is applied together with these flags through
        // apply.
        val options = PubSubOptions(withAudio = hasAudio, withVideo = hasVideo).apply {
            muteStream = initialMuteStreamOpt
        }

        apply(options)
        return this
    }

    /**
     * A side counts as muted when its controller is stopped or disabled. A missing controller
     * yields null, and applyMuteState then leaves that side of the stream untouched.
     */
    private fun onCapturerStarted(capturer: Capturer) {
        val mutedAudio = capturer.audio?.let {
            it.state == AudioController.State.STOPPED || !it.audioEnabled
        }
        val mutedVideo = capturer.video?.let {
            it.state == VideoController.State.STOPPED || !it.videoEnabled
        }
        applyMuteState(mutedAudio, mutedVideo)
    }

    /**
     * Recomputes the mute flags the same way as onCapturerStarted, so a pause that stops a
     * controller shows up as a mute.
     */
    private fun onCapturerPaused(capturer: Capturer) {
        val mutedAudio = capturer.audio?.let {
            it.state == AudioController.State.STOPPED || !it.audioEnabled
        }
        val mutedVideo = capturer.video?.let {
            it.state == VideoController.State.STOPPED || !it.videoEnabled
        }
        applyMuteState(mutedAudio, mutedVideo)
    }

    /**
     * Muted values come in and are inverted into enabled ones. The two booleans returned by
     * setAudioEnabled and setVideoEnabled are read as change flags, audio first, and only a
     * changed side notifies its observer.
     */
    private fun applyMuteState(mutedAudio: Boolean?, mutedVideo: Boolean?) {
        if (!::stream.isInitialized) return
        val stateChanges = stream.run {
            listOf(
                if (mutedAudio != null) setAudioEnabled(mutedAudio.not()) else false,
                if (mutedVideo != null) setVideoEnabled(mutedVideo.not()) else false,
            )
        }
        // For example, mutedAudio true and mutedVideo null give [result of setAudioEnabled(false),
        // false]. If that result is also false, nothing is notified or sent.
        if (stateChanges.none { it }) return
        if (stateChanges.first()) {
            observers.onLocalPublisherAudioMuted(this, stream.isAudioMuted)
        }
        if (stateChanges[1]) {
            observers.onLocalPublisherVideoMuted(this, stream.isVideoMuted)
        }
        // The server copy of the stream config is updated here only when PUBLISHED; during
        // PUBLISHING, onReadyToStream pushes muted flags instead.
        if (state == PublisherState.PUBLISHED) {
            licodeChannel?.updateStreamConfig(stream)
        }
    }

    override fun setBandwidthThrottlingStrategy(
        bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy
    ): Publisher {
        this.bandwidthThrottlingStrategy = bandwidthThrottlingStrategy
        return this
    }

    override fun addPublisherObserver(observer: PublisherObserver): Publisher {
        observers.add(observer)
        return this
    }

    override fun removePublisherObserver(observer: PublisherObserver): Publisher {
        observers.remove(observer)
        return this
    }

    /**
     * Only PUBLISHING or PUBLISHED can unpublish; any other state returns silently. Observers see
     * UN_PUBLISHING, then a disconnected event, then UN_PUBLISHED.
     */
    override fun unpublish() {
        if (state != PublisherState.PUBLISHED && state != PublisherState.PUBLISHING) return
        state = PublisherState.UN_PUBLISHING
        observers.onLocalPublisherStateChanged(this, state)
        PrivatorCoreAV.logger?.info(2, message = "publisher unpublishing...")
        licodeChannel?.unpublish(stream)
        // With the listener removed, later room events, publish requests included, no longer reach
        // this instance.
        licodeChannel?.removeObserver(licodeListener)

        // Agents are disposed here but stay in the list; they are removed when their handshake
        // completes outside a publishing state.
        peerConnectionAgents.forEach {
            it.dispose()
        }

        observers.onLocalPublisherConnected(this, false)

        state = PublisherState.UN_PUBLISHED
        observers.onLocalPublisherStateChanged(this, state)
    }

    /**
     * The disable flag is passed straight through as the muted value. Nothing happens when the
     * capturer has no audio controller.
     */
    override fun disableAudio(disable: Boolean) = executeBlocking {
        if (capturer?.audio == null) return@executeBlocking
        applyMuteState(disable, null)
    }

    /**
     * Same as disableAudio, for the video side; nothing happens without a video controller.
     */
    override fun disableVideo(disable: Boolean) = executeBlocking {
        if (capturer?.video == null) return@executeBlocking
        applyMuteState(null, disable)
    }

    /**
     * The checks run in order. An active broadcast only logs and never calls the listener, while a
     * non-ROUTED room or a state other than PUBLISHED is reported through listener.onError.
     */
    override fun startBroadcast(listener: BroadcastingListener) = executeBlocking {
        if (isBroadcasting) {
            PrivatorCoreAV.logger?.warn(2, message = "You are already broadcasting!")
            return@executeBlocking
        }

        if (RoomType.ROUTED != this@LocalPublisher.roomInfo?.roomType) {
            PrivatorCoreAV.logger?.error(2, message = "You can broadcast only in ROUTED rooms.")
            listener.onError(
                broadcastId, isBroadcasting,
                BroadcastingException("Broadcast not supported in this type of Room.")
            )
            return@executeBlocking
        }

        if (this@LocalPublisher.state != PublisherState.PUBLISHED) {
            listener.onError(
                broadcastId, isBroadcasting,
                BroadcastingException("Publisher can't broadcast if is not publishing")
            )
            return@executeBlocking
        }

        // On success the server's broadcast id is stored and isBroadcasting set before the
        // listener hears of it. On failure both keep their previous values.
        licodeChannel!!.startBroadcast(stream,
            { brid -> broadcastId = brid
                isBroadcasting = true
                listener.onSuccess(broadcastId!!, isBroadcasting)
            },
            { message ->
                listener.onError(broadcastId, isBroadcasting, BroadcastingException(message))
            })


    }

    /**
     * Needs both the flag and a stored id. A successful stop clears only the flag and keeps
     * broadcastId, which is the id the listener receives.
     */
    override fun stopBroadcast(listener: BroadcastingListener) = executeBlocking {
        if (!isBroadcasting || broadcastId == null) {
            PrivatorCoreAV.logger?.warn(2, message = "You are not broadcasting!")
            return@executeBlocking
        }
        licodeChannel!!.stopBroadcast(broadcastId!!, {
            isBroadcasting = false
            listener.onSuccess(broadcastId!!, isBroadcasting)
        }, { message -> listener.onError(broadcastId, isBroadcasting,  BroadcastingException(message))})

    }


    /**
     * Observers are cleared in the callback, after they have received the DISPOSED state change.
     */
    override fun dispose() {
        clearPublisher(PublisherState.DISPOSED) {
            observers.clear()
            PrivatorCoreAV.logger?.info(2, message = "publisher disposed")
        }
    }

    /**
     * unpublish runs first and does nothing unless publishing, so a failure while PUBLISHED yields
     * UN_PUBLISHING, UN_PUBLISHED and FAILED, then the error. If the publisher is already FAILED
     * or DISPOSED, clearPublisher returns early and the error is not reported.
     */
    fun failWithReason(reason: String) {
        unpublish()
        clearPublisher(PublisherState.FAILED) {
            observers.onLocalPublisherError(this, reason)
            observers.clear()
        }
    }

    /**
     * FAILED and DISPOSED are end states, so a second clear only logs. Otherwise it stops the
     * capturer collector, detaches the listener, drops the capturer and the agents, and nulls the
     * channel, so later licodeChannel?. calls do nothing. Agents are taken out of the list here
     * without being disposed, and broadcastId is left as it was.
     */
    fun clearPublisher(finalState: PublisherState, callback: () -> Unit) {
        if (state == PublisherState.FAILED || state == PublisherState.DISPOSED) {
            PrivatorCoreAV.logger?.warn(2, message = "Publisher already cleared")
            return
        }
        PrivatorCoreAV.logger?.info(2, message = "clearing publisher...")
        capturerStateJob?.cancel()
        capturerStateJob = null
        licodeChannel?.removeObserver(licodeListener)
        capturer = null
        peerConnectionAgents.clear()
        state = finalState
        isBroadcasting = false
        licodeChannel = null
        observers.onLocalPublisherStateChanged(this, state)
        callback()
    }

    fun onReadyToStream(
        isReady: Boolean = false,
        streamId: String,
        licodeId: String? = null,
        peerConnectionAgent: StreamPeerConnection? = null
    ) {
        // The stream id is recorded even when not ready, because onPublishRequest, addStream and
        // handleHandshake all match incoming events against it.
        stream.streamId = streamId

        if (!isReady) {
            PrivatorCoreAV.logger?.warn(2, message = "Publisher is not yet ready to stream")
            return
        }

        // Muted flags set before this point are pushed to the server as soon as the stream id is
        // known.
        if (stream.isAudioMuted || stream.isVideoMuted) {
            licodeChannel?.updateStreamConfig(stream)
        }
        PrivatorCoreAV.logger?.info(2, message = "published $stream")

        // A stream with neither audio nor video needs no peer connection, so it is reported
        // connected at once.
        if (!stream.hasAudio && !stream.hasVideo) {
            observers.onLocalPublisherConnected(this, true)
            return
        }

        // An agent passed in is reused; otherwise a new StreamPeerConnection is built, whose third
        // argument is true for non-ROUTED rooms. Each ready call adds one agent, so a non-routed
        // room ends up with one agent per requested peer socket.
        val peerConnectionAgent = peerConnectionAgent ?: StreamPeerConnection(
            stream,
            true,
            roomInfo?.roomType != RoomType.ROUTED,
            this@LocalPublisher.roomInfo?.iceServers,
            false,
            false,
            bandwidthThrottlingStrategy,
            null,
            peerConnectionStreamListener,
            peerConnectionAgentListener
        )
        peerConnectionAgent.addStream(stream, licodeId)
        peerConnectionAgents.add(peerConnectionAgent)
    }

    /**
     * Incoming handshakes are dropped with false in an end state, before the stream exists, or
     * when they carry another stream id. Otherwise the message goes to the first agent with the
     * same peer socket, and true is returned whether or not such an agent exists.
     */
    fun handleHandshake(licodeHandshakeMessage: LicodeHandshakeMessage): Boolean {
        if (state == PublisherState.DISPOSED || state == PublisherState.FAILED) return false
        if (!::stream.isInitialized) return false
        if (licodeHandshakeMessage.streamId != stream.streamId) return false
        PrivatorCoreAV.logger?.debug(
            2,
            message = "Publisher received a licode message " + licodeHandshakeMessage.msg
        )
        peerConnectionAgents.firstOrNull { it.peerSocket == licodeHandshakeMessage.peerSocket }?.let {
            it.handleHandshakeMessage(licodeHandshakeMessage)
            return true
        }
        return true
    }

    /**
     * The stream is shown as null when it is not yet set, which avoids the lateinit read error.
     */
    override fun toString(): String {
        return "Publisher(id=$id, user=$user, stream=${if (::stream.isInitialized) stream else null}, state=$state, options=$options, roomInfo=$roomInfo, " +
                "licodeChannel=$licodeChannel, peerConnectionAgents=$peerConnectionAgents, capturer=$capturer, bandwidthThrottlingStrategy=$bandwidthThrottlingStrategy)"
    }

    /**
     * Equality and hash both rest on id alone, so they stay consistent with each other. equals
     * also requires the other object to have the same runtime class.
     */
    override fun hashCode(): Int = id.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Publisher

        if (id != other.id) return false

        return true
    }

}

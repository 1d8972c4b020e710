/*
 * Keeps one video room's state and connects a signalling channel, the app's room observers and the
 * local publishers and subscribers. Channel events enter through channelListener, update roomState
 * and the streams, publishers and subscribers maps, and become RoomObserver callbacks. User calls
 * (join, publish, subscribe, the mute and leave methods) and publisher or subscriber callbacks
 * mostly run their work inside execute blocks, and a few of them queue further execute tasks. The
 * expected order is join, then publish or subscribe once the room is CONNECTED, then leave.
 * Teardown always goes through disposeRoom.
 */
package com.calmevo.video_core_av.room.internal

import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.BaseUser
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.networking.internal.licode.LicodeChannel
import com.calmevo.video_core_av.networking.internal.licode.LicodeRoomConnection
import com.calmevo.video_core_av.networking.internal.models.LicodeHandshakeMessage
import com.calmevo.video_core_av.networking.internal.models.RoomProperties
import com.calmevo.video_core_av.networking.internal.models.StreamConfig
import com.calmevo.video_core_av.networking.models.MuteStreamOption
import com.calmevo.video_core_av.networking.models.PubSubOptions
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.publisher.PublisherObserver
import com.calmevo.video_core_av.publisher.PublisherState
import com.calmevo.video_core_av.publisher.internal.InternalPublisher
import com.calmevo.video_core_av.publisher.internal.LocalPublisher
import com.calmevo.video_core_av.room.Room
import com.calmevo.video_core_av.room.RoomActor
import com.calmevo.video_core_av.room.RoomInfo
import com.calmevo.video_core_av.room.RoomObserver
import com.calmevo.video_core_av.room.RoomObserverCollection
import com.calmevo.video_core_av.room.RoomState
import com.calmevo.video_core_av.room.RoomToken
import com.calmevo.video_core_av.room.exceptions.RoomException
import com.calmevo.video_core_av.room.exceptions.RoomTokenException
import com.calmevo.video_core_av.subscriber.Subscriber
import com.calmevo.video_core_av.subscriber.SubscriberObserver
import com.calmevo.video_core_av.subscriber.SubscriberState
import com.calmevo.video_core_av.subscriber.internal.InternalSubscriber
import com.calmevo.video_core_av.subscriber.internal.SubscriberImpl
import com.calmevo.video_core_av.utils.WebRtcEnvironment
import com.calmevo.video_core_av.utils.extensions.execute
import com.calmevo.video_core_av.utils.extensions.getExecutor
import com.calmevo.video_core_av.utils.logging.InternalStatsLogger
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy
import java.util.Collections

/**
 * Acts as the Room handed to callers and also as the observer of every publisher and subscriber it
 * registers, so each actor's mute, error and state callbacks return here.
 */
internal class RoomImpl(internal val token: RoomToken)
    : Room, SubscriberObserver, PublisherObserver {

    /**
     * Moves from DISCONNECTED to CONNECTING, then CONNECTED, then through RECONNECTING back to
     * CONNECTED, and ends in DISPOSED or FAILED. No code resets it, so a room that has been left
     * cannot be joined again.
     */
    override var roomState: RoomState = RoomState.DISCONNECTED
    /**
     * Stays null until the channel reports onRoomJoined. publish needs it and passes it on with
     * !!, so publishing before the room is joined throws.
     */
    override var roomInfo: RoomInfo? = null

    /**
     * Holds the room's streams keyed by streamId, in arrival order, and may include the echo of a
     * local publisher's stream.
     */
    internal val streams = LinkedHashMap<String, Stream>()

    /**
     * Keyed by the actor's own id, not by streamId, so each lookup by stream scans the values.
     */
    internal val publishers = LinkedHashMap<String, InternalPublisher>()
    internal val subscribers = LinkedHashMap<String, InternalSubscriber>()

    // Proxy that dispatches every observer call to all registered observers on the shared executor
    @Transient
    internal val roomObservers: RoomObserverCollection = Proxy.newProxyInstance(
        RoomObserverCollection::class.java.classLoader,
        arrayOf<Class<*>>(RoomObserverCollection::class.java),
        BaseObserverCollection<RoomObserver>(getExecutor())
    ) as RoomObserverCollection

    @Transient
    internal val licodeChannel = LicodeChannel(token)

    /**
     * Turns channel events into room state changes. Each handler checks roomState first, so events
     * that arrive in the wrong phase are dropped.
     */
    @Transient
    internal val channelListener = object : LicodeRoomConnection {
        override fun onRoomJoined(
            roomProperties: RoomProperties,
            streams: HashMap<String, Stream>
        ) {
            // Only a pending connect or reconnect is completed, so a late join event after leave
            // or failure changes nothing.
            if(roomState != RoomState.CONNECTING && roomState != RoomState.RECONNECTING) return
            PrivatorCoreAV.logger?.info(8, message = "channel connected, updating room details...")
            PrivatorCoreAV.logger?.debug(8, message = "with $roomProperties and ${streams.values.toList()}")
            // roomType is unwrapped with !!, so a join reply without a type throws here before any
            // state is changed.
            roomInfo = RoomInfo(
                peerConnectionIceServers = roomProperties.iceServers,
                roomType = roomProperties.type!!,
                roomId = roomProperties.roomId,
                sessionId = roomProperties.sessionId
            )
            // Merges into the map and does not replace it, so after a reconnect the streams
            // already known stay in place alongside the new ones.
            this@RoomImpl.streams.putAll(streams)
            roomState = RoomState.CONNECTED
            roomObservers.onRoomStateChanged(roomState = roomState)
            roomObservers.onRoomEnter()
            // See if the room already has some publishers with their stream,
            // in that case let the user know a new stream joined from remote
            streams.values.forEach { stream ->
                if (subscribers.values.any { it.stream.streamId == stream.streamId })
                    return@forEach
                if (publishers.values.any { it.stream.streamId == stream.streamId })
                    return@forEach
                roomObservers.onRemotePublisherJoined(stream)
            }
        }

        override fun onPublishRequest(streamId: String, peerSocket: String) {
        }

        override fun updateStreamAttributes(
            streamId: String,
            streamConfig: StreamConfig,
            playerId: String?
        ) {
            // Skips updates for a stream owned by a local publisher or already held by a local
            // subscriber, so only streams that are not subscribed yet get their flags changed
            // here.
            if (getPublishers().any { it.stream.streamId == streamId }) {
                PrivatorCoreAV.logger?.info(8, message = "Ignoring received onStreamUpdate for local publisher")
                return
            }
            if (getSubscribers().any { it.stream.streamId == streamId }) {
                PrivatorCoreAV.logger?.info(8, message = "Ignoring received onStreamUpdate for local subscriber")
                return
            }
            PrivatorCoreAV.logger?.info(8, message = "received update stream config")
            PrivatorCoreAV.logger?.debug(8, message = "stream that will be updated $streamId")
            // An update for a streamId the room does not know is dropped without notice.
            val stream = streams[streamId] ?: return
            PrivatorCoreAV.logger?.info(8, message = "update stream config...")
            PrivatorCoreAV.logger?.debug(8, message = "new configuration = $streamConfig")
            // Update values on the Stream instances
            stream.apply {
                isAudioMuted = streamConfig.audioMuted
                isVideoMuted = streamConfig.videoMuted
                isScreenshare = streamConfig.screen
            }
            stream.remote?.apply {
                isAudioMuted = streamConfig.audioMuted
                isVideoMuted = streamConfig.videoMuted
                isScreenshare = streamConfig.screen
            }
            roomObservers.onRemotePublisherUpdateStream(stream = stream)
        }

        override fun onUnpublishRequest(streamId: String?, peerSocket: String) {
        }

        override fun onStreamConnectionFailed(streamId: String?) {
            PrivatorCoreAV.logger?.info(8, message = "Stream failed to connect")
            PrivatorCoreAV.logger?.debug(8, message = "Stream = $streamId failed.")
            removeRemoteStream(streamId)
        }

        override fun onDisconnected() {
            // Ignored while DISPOSING or after teardown, so a disconnect that leave itself causes
            // does not turn into a FAILED error.
            if (roomState != RoomState.CONNECTED &&
                    roomState != RoomState.CONNECTING &&
                    roomState != RoomState.RECONNECTING
            ) return
            PrivatorCoreAV.logger?.error(8, message = "room failed - network channel disconnected")
            // Full teardown to FAILED. The error is reported first and the observers are cleared
            // afterwards, so no later callback reaches the app.
            disposeRoom(RoomState.FAILED, {
                roomObservers.onRoomError(error = "Room got disconnected from network")
                roomObservers.clear()
                PrivatorCoreAV.logger?.info(8, message = "room disposed")
            })
        }

        override fun onReconnecting() {
            if (roomState != RoomState.CONNECTED) return
            // With isRestarting set, disposeRoom keeps the actors, the streams and the channel and
            // only sets RECONNECTING. A later onRoomJoined sees RECONNECTING and brings the room
            // back to CONNECTED.
            disposeRoom(RoomState.RECONNECTING, { roomObservers.onRoomReconnecting() }, true)
        }

        override fun onConnected() {
        }

        override fun addStream(stream: Stream) {
            execute {
                // Streams that arrive while the room is not CONNECTED (for example during
                // RECONNECTING) are dropped, and the join reply is expected to list them instead.
                if (roomState != RoomState.CONNECTED) return@execute
                PrivatorCoreAV.logger?.info(8, message = "adding remote stream to room")
                PrivatorCoreAV.logger?.debug(8, message = "adding remote $stream")
                if(streams.containsKey(stream.streamId)) {
                    PrivatorCoreAV.logger?.error(8, message = "this stream is already in the room")
                    return@execute
                }
                // The stream is stored before the ownership check, so the echo of a local
                // publisher's own stream is kept in streams as well.
                streams[stream.streamId] = stream
                // Check if the new stream we got from remote is the local one
                publishers.forEach {
                    if(it.value.stream.streamId != stream.streamId) return@forEach
                    PrivatorCoreAV.logger?.info(8,
                        message = "Ignoring received remote stream for local publisher")
                    roomObservers.onLocalPublisherJoined(publisher = it.value)
                    // This return leaves the whole execute task, so a stream matched to a local
                    // publisher never also fires onRemotePublisherJoined.
                    return@execute
                }
                // Else the stream we got is for a remote publisher
                roomObservers.onRemotePublisherJoined(stream = stream)
            }
        }

        override fun removeStream(streamId: String?) {
            PrivatorCoreAV.logger?.info(8, message = "removing stream from room")
            PrivatorCoreAV.logger?.debug(8, message = streamId.toString())
            removeRemoteStream(streamId)
        }

        override fun clearStreams() {
            PrivatorCoreAV.logger?.info(8, message = "removing all streams from room")
            removeAllActors()
        }

        override fun onHandshake(licodeHandshakeMessage: LicodeHandshakeMessage) {

        }

        // Fails the room from any state except DISPOSED or FAILED, which the guard in disposeRoom
        // rejects.
        override fun onError(reason: String) {
            PrivatorCoreAV.logger?.error(8, message = "room error $reason")
            disposeRoom(RoomState.FAILED, {
                roomObservers.onRoomError(error = reason)
                roomObservers.clear()
                PrivatorCoreAV.logger?.info(8, message = "room disposed")
            })
        }

        override fun onRecordingError(streamId: String, error: String, message: String) {
            // Searches publishers first, then subscribers, for the failing streamId. A recording
            // error for a stream that no actor holds is ignored.
            val roomActor = getAllActors()?.firstOrNull { it.stream.streamId == streamId } ?: return
            roomObservers.onRoomActorRecordingFailed(actor = roomActor, title = error, description = message)
        }
    }

    override fun addRoomObserver(observer: RoomObserver): Room {
        roomObservers.add(observer)
        return this
    }

    /**
     * The publisher shares this room's channel but is not put in publishers until it is passed to
     * publish.
     */
    override fun create(user: BaseUser): Publisher = LocalPublisher(user, licodeChannel)

    /**
     * roomInfo is read at creation time, so a subscriber created before the room is joined
     * receives null.
     */
    override fun create(stream: Stream): Subscriber = SubscriberImpl(stream, roomInfo, licodeChannel)

    /**
     * Returns a read-only snapshot with publishers first, then subscribers, each group in
     * insertion order. Later changes to the maps do not show in it.
     */
    override fun getAllActors(): List<RoomActor> {
        val list = mutableListOf<RoomActor>()
        list.addAll(publishers.values.toList())
        list.addAll(subscribers.values.toList())
        return Collections.unmodifiableList(list)
    }

    override fun getPublisher(stream: Stream): Publisher? {
        return publishers.values.find { it.stream.streamId == stream.streamId }
    }

    override fun getPublishers(): List<Publisher> {
        return Collections.unmodifiableList(publishers.values.toList())
    }

    override fun getStreams(): List<Stream> = Collections.unmodifiableList(streams.values.toList())

    override fun getSubscriber(stream: Stream): Subscriber? {
        return subscribers.values.find { it.stream.streamId == stream.streamId }
    }

    override fun getSubscribers(): List<Subscriber> = Collections.unmodifiableList(subscribers.values.toList())

    override fun join() {
        execute {
            PrivatorCoreAV.logger?.info(8, message = "requested to join room")
            PrivatorCoreAV.logger?.debug(8, message = "joining room $this")
            // The exception is thrown inside the execute task, and this check also rejects a
            // second join after leave, because DISPOSED is never reset.
            if (roomState != RoomState.DISCONNECTED) throw RoomTokenException("You have already joined this room!")
            PrivatorCoreAV.logger?.info(8, message = "connecting...")
            roomState = RoomState.CONNECTING
            roomObservers.onRoomStateChanged(roomState = RoomState.CONNECTING)
            // The listener is attached before connect so the channel's first callbacks are not
            // missed.
            licodeChannel.addObserver(channelListener)
            licodeChannel.connect()
        }
    }

    override fun leave() {
        execute {
            if (roomState == RoomState.FAILED || roomState == RoomState.DISPOSED) {
                PrivatorCoreAV.logger?.warn(8, message = "already left")
                return@execute
            }
            if (roomState == RoomState.DISPOSING) {
                PrivatorCoreAV.logger?.warn(8, message = "already leaving")
                return@execute
            }
            PrivatorCoreAV.logger?.info(8, message = "requested to leave")
            PrivatorCoreAV.logger?.debug(8, message = "leaving room $this")
            // DISPOSING does not stop disposeRoom, whose guard checks only DISPOSED and FAILED.
            // Cancels and purges pending tasks on the shared executor before teardown is
            // requested, so the tasks the teardown queues (observer calls included) still run.
            getExecutor().cancelAll()
            getExecutor().purge()
            roomState = RoomState.DISPOSING
            roomObservers.onRoomStateChanged(roomState = roomState)
            // Unlike the failure paths, no error is raised here. Each observer gets onRoomExit
            // before the collection is cleared.
            disposeRoom(RoomState.DISPOSED, {
                roomObservers.forEach { it.onRoomExit() }
                roomObservers.clear()
                PrivatorCoreAV.logger?.info(8, message = "room disposed")
            })
        }
    }

    /**
     * These four flags remember the last room-wide mute request, so publishers and subscribers
     * added later can be muted through the Added callbacks.
     */
    private var muteAllSubscribersAudio = false
    private var muteAllSubscribersVideo = false
    private var muteAllPublishersAudio = false
    private var muteAllPublishersVideo = false

    override fun muteAllPublishersAudio(mute: Boolean) {
        execute {
            muteAllPublishersAudio = mute
            for (publisher in publishers.values) {
                // Replaces the mute option and keeps the other channel's value. A missing option
                // counts as unmuted, for example null plus mute=true gives audio=true,
                // video=false. The media track is then switched to match.
                publisher.options.muteStream = MuteStreamOption(audio = mute, video = publisher.options.muteStream?.video ?: false)
                publisher.stream.setAudioEnabled(!mute)
            }
        }
    }

    override fun muteAllPublishersVideo(mute: Boolean) {
        execute {
            muteAllPublishersVideo = mute
            for (publisher in publishers.values) {
                publisher.options.muteStream = MuteStreamOption(audio = publisher.options.muteStream?.audio ?: false, video = mute)
                publisher.stream.setVideoEnabled(!mute)
            }
        }
    }

    override fun muteAllSubscribersAudio(mute: Boolean) {
        execute {
            muteAllSubscribersAudio = mute
            for (subscriber in subscribers.values) {
                // The options are written back through setOptions, which the publisher path does
                // not do, so the subscriber receives the new option object.
                val options: PubSubOptions = subscriber.options
                options.muteStream = MuteStreamOption(audio = mute, video = options.muteStream?.video ?: false)
                subscriber.setOptions(options)
                subscriber.stream.setAudioEnabled(!mute)
            }
        }
    }

    override fun muteAllSubscribersVideo(mute: Boolean) {
        execute {
            muteAllSubscribersVideo = mute
            for (subscriber in subscribers.values) {
                val options: PubSubOptions = subscriber.options
                options.muteStream = MuteStreamOption(audio = options.muteStream?.audio ?: false, video = mute)
                subscriber.setOptions(options)
                subscriber.stream.setVideoEnabled(!mute)
            }
        }
    }

    override fun muteAudioAllActors(microphoneMute: Boolean?, headphoneMute: Boolean?) {
        execute {
            // Works on the device's audio module, not on single streams, and does not touch the
            // mute flags. A null argument leaves that side as it is.
            microphoneMute?.let { WebRtcEnvironment.audioDeviceModule.setMicrophoneMute(it) }
            headphoneMute?.let { WebRtcEnvironment.audioDeviceModule.setSpeakerMute(it) }
        }
    }

    override fun onLocalPublisherAdded(publisher: Publisher) {
        execute {
            // Re-runs the room-wide mute over all publishers, the new one included. Only a true
            // flag is replayed, so a flag of false leaves the new publisher's own mute state
            // unchanged.
            if (muteAllPublishersAudio)
                muteAllPublishersAudio(true)
            if (muteAllPublishersVideo)
                muteAllPublishersVideo(true)
        }
    }

    override fun onLocalPublisherAudioMuted(publisher: Publisher, isAudioMuted: Boolean) {
        // Called directly, without execute. The observer proxy does the dispatching.
        roomObservers.onLocalPublisherUpdateStream(publisher = publisher)
        roomObservers.onRoomActorUpdateStream(actor = publisher)
    }

    override fun onLocalPublisherError(publisher: Publisher, reason: String) {
        execute {
            // The observer hears of the removal only if the publisher was still registered, so a
            // repeated error does not notify twice.
            publishers.remove(publisher.id)?.run { roomObservers.onLocalPublisherRemoved(publisher = publisher) }
        }
    }

    override fun onLocalPublisherConnected(publisher: Publisher, audioOnly: Boolean) {

    }

    override fun onLocalPublisherVideoMuted(publisher: Publisher, isVideoMuted: Boolean) {
        roomObservers.onLocalPublisherUpdateStream(publisher = publisher)
        roomObservers.onRoomActorUpdateStream(actor = publisher)
    }

    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) {

    }

    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) {
        execute {
            // Only reaching SUBSCRIBED is reported to the room's observers, and the other states
            // are ignored here.
            if (state == SubscriberState.SUBSCRIBED)
                roomObservers.onLocalSubscriberJoined(subscriber = subscriber)
        }
    }

    override fun onLocalSubscriberChangedVideoQuality(
        subscriber: Subscriber,
        quality: Int,
        width: Int,
        height: Int
    ) {

    }

    override fun onLocalSubscriberConnected(subscriber: Subscriber, audioOnly: Boolean) {
    }

    override fun onLocalSubscriberAdded(subscriber: Subscriber) {
        execute {
            if (muteAllSubscribersAudio)
                muteAllSubscribersAudio(true)
            if (muteAllSubscribersVideo)
                muteAllSubscribersVideo(true)
        }
    }

    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) {
        execute {
            subscribers.remove(subscriber.id)?.run { roomObservers.onLocalSubscriberRemoved(subscriber = subscriber) }
        }
    }

    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, isAudioMuted: Boolean) {
        roomObservers.onLocalSubscriberUpdateStream(subscriber = subscriber)
        roomObservers.onRoomActorUpdateStream(actor = subscriber)
    }

    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, isVideoMuted: Boolean) {
        roomObservers.onLocalSubscriberUpdateStream(subscriber = subscriber)
        roomObservers.onRoomActorUpdateStream(actor = subscriber)
    }

    override fun onLocalSubscriberStartedScreenSharing(
        subscriber: Subscriber,
        isScreenSharing: Boolean
    ) {
        roomObservers.onLocalSubscriberUpdateStream(subscriber = subscriber)
        roomObservers.onRoomActorUpdateStream(actor = subscriber)
    }

    override fun publish(publisher: Publisher) {
        execute {
            PrivatorCoreAV.logger?.info(8, message = "user requested to publish")
            val existingPublisher = publishers.values.find { it.stream.streamId == publisher.stream.streamId }
            // A second publisher for the same stream is allowed only once the earlier one has
            // reached UN_PUBLISHED.
            if (existingPublisher != null && existingPublisher.state != PublisherState.UN_PUBLISHED)
                throw RoomException("You need to unPublish the previous publisher set, there can only be one at a time!")
            if (publisher !is InternalPublisher)
                throw RoomException("The publisher does not extend PublisherInternal interface!")
            // The publisher is registered and observed before publish starts, so its first
            // callbacks already find it in the map.
            publishers[publisher.id] = publisher
            publisher.addPublisherObserver(this)
            publisher.publish(roomInfo = roomInfo!!)
            PrivatorCoreAV.logger?.debug(8, message = "publisher added $publisher")
        }
    }

    override fun removeRoomObserver(observer: RoomObserver): Room {
        roomObservers.remove(observer)
        return this
    }

    override fun subscribe(subscriber: Subscriber) {
        execute {
            // The checks run in order: subscriber not used before, a streamId that is not blank,
            // no active subscriber on the stream, not one of this room's own published streams,
            // and the right internal type.
            if (subscriber.state != SubscriberState.UN_SUBSCRIBED)
                throw RoomException("This subscriber was already used!")
            val streamId: String = subscriber.stream.streamId
            if (streamId.isBlank())
                throw RoomException("Error while trying to add a new subscriber.\nThe streamId was blank!")
            val existingSubscriber =
                subscribers.values.find { it.stream.streamId == streamId }
            if (existingSubscriber != null && existingSubscriber.state != SubscriberState.UN_SUBSCRIBED)
                throw RoomException("Error while trying to add a new subscriber.\nThis stream already has a subscriber!")
            if (publishers.values.any { it.stream.streamId == streamId })
                throw RoomException("Error while trying subscribe.\nYou can not subscribe to your own stream!")
            if (subscriber !is InternalSubscriber)
                throw RoomException("The subscriber does not extend SubscriberInternal interface!")
            // Check if the stream still exists
            if (!streams.containsKey(streamId)) {
                PrivatorCoreAV.logger?.warn(4, message = "Tried to subscribe to a stream that does not exist anymore!")
                return@execute
            }
            PrivatorCoreAV.logger?.info(4, message = "User requested to subscribe")
            subscribers[subscriber.id] = subscriber
            (subscriber.addSubscribeObserver(this) as InternalSubscriber).subscribe()
            PrivatorCoreAV.logger?.debug(4, message = "Added subscriber $subscriber")
        }
    }

    override fun unpublish(publisher: Publisher) {
        execute {
            PrivatorCoreAV.logger?.info(8, message = "user requested to unpublish")
            PrivatorCoreAV.logger?.debug(8, message = "unpublish $publisher")
            if (publisher !is InternalPublisher)
                throw RoomException("The publisher does not extend PublisherInternal interface!")
            // The publisher is stopped and disposed before the observers are told, and observers
            // hear of its stream as a remote publisher that left, in addition to the local
            // removal.
            publisher.unpublish()
            publisher.dispose()

            roomObservers.onRemotePublisherLeft(stream = publisher.stream)
            // onLocalPublisherRemoved fires only if the publisher was still in the map, so
            // unpublishing one that is not registered still disposes it without that event.
            publishers.remove(publisher.id)?.run { roomObservers.onLocalPublisherRemoved(publisher = publisher) }
            PrivatorCoreAV.logger?.info(8, message = "removed publisher from room")
        }
    }


    override fun unsubscribe(subscriber: Subscriber) {
        execute {
            PrivatorCoreAV.logger?.info(4, message = "user requested to unsubscribe")
            PrivatorCoreAV.logger?.debug(4, message = subscriber.toString())
            if (subscriber !is InternalSubscriber)
                throw RoomException("The subscriber does not extend SubscriberInternal interface!")
            // Same order as unpublish: stop, dispose, then remove from the map and notify only if
            // the subscriber was present.
            subscriber.unsubscribe()
            subscriber.dispose()
            subscribers.remove(subscriber.id)?.run {
                roomObservers.onLocalSubscriberRemoved(subscriber = subscriber)
            }
            PrivatorCoreAV.logger?.info(8, message = "removed subscriber from room list")
            PrivatorCoreAV.logger?.debug(8, message = "removed $subscriber")
        }
    }

    override fun toString(): String {
        return "Room(roomState=$roomState, roomInfo=$roomInfo, streams=$streams, " +
                "publishers=$publishers, subscribers=$subscribers, " +
                "licodeChannel=$licodeChannel, muteAllSubscribersAudio=$muteAllSubscribersAudio, " +
                "muteAllSubscribersVideo=$muteAllSubscribersVideo, " +
                "muteAllPublishersAudio=$muteAllPublishersAudio, " +
                "muteAllPublishersVideo=$muteAllPublishersVideo)"
    }

    /**
     * Does the shared teardown for leave, failure and reconnect. Once the room is DISPOSED or
     * FAILED, later calls return at once, but DISPOSING does not stop them.
     */
    internal fun disposeRoom(finalState: RoomState, callback: () -> Unit, isRestarting: Boolean = false) {
        if (roomState == RoomState.DISPOSED || roomState == RoomState.FAILED) {
            PrivatorCoreAV.logger?.warn(8, message = "already disposed")
            return
        }
        PrivatorCoreAV.logger?.info(8, message = "room disposing...")
        // The restart path leaves actors, channel and stats logging alive so the same session can
        // be rebuilt when onRoomJoined arrives.
        if (!isRestarting) {
            removeAllActors()
            // The connection is cleared before disconnect is called.
            licodeChannel.connection.clear()
            licodeChannel.disconnect()
            InternalStatsLogger.destroy()
        }
        // The final state is set and announced before the callback runs, so observers see DISPOSED
        // or FAILED before onRoomExit or onRoomError.
        roomState = finalState
        roomObservers.onRoomStateChanged(roomState = roomState)
        callback()
    }

    /**
     * Does all its work in queued tasks, and each step queues further tasks instead of removing
     * entries directly.
     */
    private fun removeAllActors() {
        execute {
            // Removing remote
            streams.keys.forEach {
                removeRemoteStream(it)
            }
            // Queued after the removal tasks for each stream, so those tasks still find their
            // entries before the map is emptied.
            execute { streams.clear() }
            // Local actors are torn down by id in the same way, and both maps are emptied only in
            // a later queued task.
            subscribers.forEach {
                removeLocalActors(it.key)
            }
            publishers.forEach {
                removeLocalActors(it.key)
            }
            execute {
                subscribers.clear()
                publishers.clear()
            }
        }
    }

    /**
     * Looks the id up in both maps, because one id may belong to either kind of actor. An id found
     * in neither does nothing.
     */
    private fun removeLocalActors(id: String) {
        execute {
            // Removing local
            subscribers[id]?.run {
                PrivatorCoreAV.logger?.info(4, message = "Local subscriber got removed from remote")
                PrivatorCoreAV.logger?.debug(4, message = "local subscriber=$this removed from remote ")
                // unsubscribe queues its own stop and dispose steps, and this task notifies the
                // observers of the removal directly as well.
                unsubscribe(this)
                roomObservers.onLocalSubscriberRemoved(subscriber = this)
            }
            publishers[id]?.run {
                PrivatorCoreAV.logger?.info(2, message = "Local publisher got removed from remote")
                PrivatorCoreAV.logger?.debug(2, message = "local publisher=$this removed from remote ")
                // Same for a publisher: unpublish is queued, and removal is reported here.
                unpublish(this)
                roomObservers.onLocalPublisherRemoved(publisher = this)
            }
        }
    }

    /**
     * A null or unknown streamId matches no entry and does nothing.
     */
    private fun removeRemoteStream(streamId: String?) {
        execute {
            // The stream leaves the map here, in the queued task, so the task still finds it.
            streams.remove(streamId)?.let {
                // Observers hear that the stream left before any local actor bound to it is torn
                // down.
                roomObservers.onRemotePublisherLeft(stream = it)
                // When the stream belonged to a local publisher or subscriber, that actor is
                // stopped and then removed from its map in a separate queued task.
                getPublisher(stream = it)?.let { publisher ->
                    removeLocalActors(publisher.id)
                    execute { publishers.remove(publisher.id) }
                }
                getSubscriber(stream = it)?.let { subscriber ->
                    removeLocalActors(subscriber.id)
                    execute { subscribers.remove(subscriber.id) }
                }
            }
        }
    }
}

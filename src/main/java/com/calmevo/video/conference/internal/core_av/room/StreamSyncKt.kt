/*
 * Keeps a core_av Room and a PhoneCall's participants in step by registering a RoomObserver that
 * reacts to room events. Remote publishers become ReadOnlyParticipantStream entries on
 * RemoteParticipants, each backed by a ConferenceStreamObserver. The local participant's
 * MutableParticipantStreams are each backed by a StreamPublisher. Both kinds of adapter live in
 * the file-level _streamAdapters: connect() holds remote adapters and disconnect() holds local
 * ones. Every handler does its work in a coroutine on the call scope.
 */
package com.calmevo.video.conference.internal.core_av.room

import com.calmevo.video.conference.Stream.State
import com.calmevo.video.conference.internal.BaseCallParticipant.RemoteParticipant
import com.calmevo.video.conference.internal.ParticipantStream
import com.calmevo.video.conference.internal.ParticipantStream.ReadOnlyParticipantStream
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.conference.internal.PhoneCallParticipants
import com.calmevo.video.conference.internal.core_av.me.StreamPublisher
import com.calmevo.video.conference.internal.core_av.others.ConferenceStreamObserver
import com.calmevo.video.utils.extensions.childScope
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.publisher.PublisherState
import com.calmevo.video_core_av.room.Room
import com.calmevo.video_core_av.room.RoomActor
import com.calmevo.video_core_av.room.RoomObserver
import com.calmevo.video_core_av.room.RoomState
import com.calmevo.video_core_av.subscriber.Subscriber
import com.calmevo.video_utils.FieldProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Logs, then registers an observer with logger priority 16384; later work happens only when the
 * room fires events.
 */
internal fun Room.syncStreams(phoneCall: PhoneCall, scope: CoroutineScope) {
    logger?.info(16384, message = "Sync streams of call with core av...")
    addRoomObserver(
        PhoneCallRoomObserver(
            phoneCall = phoneCall,
            scope = scope,
            room = this,
            priority = 16384
        )
    )
}

/**
 * Every handler except onRoomExit launches on scope, so the map mutations run asynchronously from
 * the room callback.
 */
private class PhoneCallRoomObserver(
    private val phoneCall: PhoneCall,
    private val scope: CoroutineScope,
    private val room: Room,
    private val priority: Int
) : RoomObserver {

    /**
     * Collection of the local streams started by onRoomEnter; a later enter cancels it before
     * starting a new one.
     */
    private var job: Job? = null

    override fun onLocalPublisherJoined(publisher: Publisher) = Unit

    override fun onLocalPublisherUpdateStream(publisher: Publisher) = Unit

    override fun onLocalPublisherRemoved(publisher: Publisher) {
        logger?.info(priority, message = "On my publisher left, dispose it and remove it from the map")
        scope.launch {
            // Only publishers that have already reached DISPOSED are handled; any other state
            // leaves everything untouched.
            if (publisher.state != PublisherState.DISPOSED) return@launch

            val me = phoneCall.callParticipants.value.me
            val myPublishers = _streamAdapters.disconnect()
            // Finds the local stream whose adapter wraps this publisher by identity of the
            // publisher object.
            val entry = myPublishers.entries.firstOrNull { it.value.publisher == publisher } ?: return@launch
            // The stream is removed from me only when it is Closed; the map entry itself is not
            // removed here.
            if (entry.value.stream.state.value is State.Closed) {
                me!!.removeStream(entry.key)
            }

            logger?.debug(priority, message = "On my publisher left updated map=$_streamAdapters")
        }
    }

    override fun onLocalSubscriberJoined(subscriber: Subscriber) = Unit

    override fun onLocalSubscriberRemoved(subscriber: Subscriber) = Unit

    override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) = Unit

    override fun onRemotePublisherUpdateStream(stream: Stream) = Unit

    override fun onRemotePublisherJoined(stream: Stream) {
        logger?.info(priority, message = "On remote publisher has joined add it to the map")
        logger?.debug(
            priority,
            message = "On remote publisher=${stream.roomUser!!.userAlias} has joined add it to the map"
        )
        scope.launch {
            // Requires me to be set before any remote publisher joins, or the !! throws inside the
            // coroutine.
            val myUserID = phoneCall.callParticipants.value.me!!.userId
            if (myUserID == stream.roomUser?.userAlias) return@launch // Do not listen yourself
            val others = phoneCall.callParticipants.value.others
            // An unknown alias gets a new RemoteParticipant, published by replacing the whole
            // PhoneCallParticipants value; that new value also makes onRoomEnter's flatMapLatest
            // start collecting me's streams again.
            val otherParticipant = others.firstOrNull {
                it.userId == stream.roomUser!!.userAlias
            } ?: RemoteParticipant(stream.roomUser!!.userAlias!!).apply {
                phoneCall.callParticipants.value = PhoneCallParticipants(
                    phoneCall.callParticipants.value.me,
                    phoneCall.callParticipants.value.others + this
                )
            }
            val participantStreams = otherParticipant.streams
            val participantStream = ReadOnlyParticipantStream(stream.streamId)
            val otherAdapters = _streamAdapters.connect()
            // An observer and child scope are built only when no equal key is already in the map.
            otherAdapters.getOrPut(participantStream) {
                ConferenceStreamObserver(
                    participantStream,
                    stream,
                    room,
                    scope.childScope("subscriber${participantStream.id}")
                )
            }
            // The stream is added to the participant even when getOrPut reused an existing
            // observer.
            participantStreams.value += participantStream
            logger?.debug(
                priority,
                message = "On remote publisher=${stream.roomUser?.userAlias} added to the map=$_streamAdapters"
            )
        }
    }

    override fun onRemotePublisherLeft(stream: Stream) {
        logger?.info(priority, message = "On remote publisher left dispose my map and remove it")
        logger?.debug(
            priority,
            message = "On remote publisher=${stream.roomUser!!.userAlias} left dispose and remove it from my map=$_streamAdapters"
        )
        scope.launch {
            val others = phoneCall.callParticipants.value.others
            val subscribersMap = _streamAdapters.connect()
            // Matches on the streamId of the observer's latestSubscriber, so an entry whose
            // latestSubscriber is null is never found.
            val itemToRemove = subscribersMap.entries.firstOrNull {
                it.value.latestSubscriber?.stream?.streamId == stream.streamId
            }?.key ?: return@launch
            // Assumes the sender is already in others; the participant stays there after losing
            // its last stream.
            val otherParticipant = others.firstOrNull { it.userId == stream.roomUser!!.userAlias }!!
            otherParticipant.streams.value -= itemToRemove
            // Disposes before removing so the observer is released while it is still reachable
            // through the map.
            subscribersMap[itemToRemove]?.dispose()
            subscribersMap.remove(itemToRemove)
            logger?.debug(priority, message = "On remote publisher left updated map=$_streamAdapters")
        }
    }

    override fun onRoomStateChanged(state: RoomState) = Unit

    override fun onRoomActorUpdateStream(roomActor: RoomActor) = Unit

    override fun onRoomActorRecordingFailed(roomActor: RoomActor, error: String, message: String) =
        Unit

    /**
     * Each emitted list of my streams is reconciled with the publishers. For example, streams [A,
     * B] against publishers {A, C} disposes and drops C, restarts A, and creates a publisher for
     * B.
     */
    override fun onRoomEnter() {
        // Prevents two collections from reconciling the same map after repeated enters.
        job?.cancel()
        // Each participants value starts a collection of that me's streams; flatMapLatest cancels
        // the collection started by the previous value.
        job = phoneCall.callParticipants
            .flatMapLatest { participants -> participants.me!!.streams }
            .filter { room.roomState != RoomState.DISPOSED && room.roomState != RoomState.FAILED }
            .onEach { myStreams ->
                logger?.info(
                    priority,
                    message = "On room enter, map each stream of mine in the phoneCall in core av"
                )
                logger?.debug(
                    priority,
                    message = "On room enter, map each stream of mine=$myStreams in the phoneCall=$phoneCall in core av"
                )
                val myPublishers = _streamAdapters.disconnect()
                // Removing through values deletes the map entries; equality of publisher.stream
                // with list elements decides which stay.
                myPublishers.values.removeAll { publisher ->
                    (!myStreams.contains<Any>(publisher.stream)).also {
                        if (it) {
                            logger?.info(
                                priority,
                                message = "On room enter, if any stream of mine has been removed, " +
                                    "dispose it"
                            )
                            publisher.dispose()
                        }
                    }
                }
                // Only mutable streams get publishers; read-only entries in my list are ignored.
                myStreams.filterIsInstance<ParticipantStream.MutableParticipantStream>().forEach { stream ->
                    logger?.info(
                        priority,
                        message = "On room enter, if I already have the stream " +
                            "mapped, reconnect it. Otherwise map it."
                    )
                    logger?.debug(
                        priority,
                        message = "On room enter, if I already have the stream " +
                            "mapped=${myPublishers[stream]}, reconnect it. Otherwise map it."
                    )
                    val publisher = myPublishers[stream]
                    // Existing publishers are assumed to be StreamPublisher; restartStream
                    // reconnects them instead of creating a new one.
                    if (publisher != null) {
                        (publisher as StreamPublisher).restartStream()
                    } else {
                        myPublishers[stream] = StreamPublisher(
                            stream,
                            room,
                            phoneCall,
                            scope.childScope("Publisher${stream.id}")
                        )
                    }
                }
            }
            .launchIn(scope)
    }

    /**
     * My publishers are kept so they can be restarted when onRoomEnter runs again.
     */
    override fun onRoomReconnecting() {
        logger?.info(priority, message = "Remove and dispose all other streams on room reconnecting")
        scope.launch { disposeStreams(disposeMine = false, disposeOthers = true) }
    }

    /**
     * An error tears everything down exactly like a normal exit.
     */
    override fun onRoomError(reason: String) = onRoomExit()

    override fun onRoomExit() {
        logger?.info(priority, message = "Remove and dispose all streams on room exit or fail")
        // The call scope may already be cancelled here, so fall back to a fresh scope
        (if (scope.isActive) scope else CoroutineScope(Dispatchers.Default)).launch {
            disposeStreams(disposeMine = true, disposeOthers = true)
        }
    }

    /**
     * Others are cleared first, then mine only when disposeMine is true; participants remain, only
     * their stream lists are emptied.
     */
    private suspend fun disposeStreams(disposeMine: Boolean, disposeOthers: Boolean) {
        if (disposeOthers) {
            logger?.info(priority, message = "Remove and dispose all other streams")
            _streamAdapters.connect().apply {
                values.forEach { it.dispose() }
                clear()
                phoneCall.callParticipants.value.others.forEach { it.streams.value = emptyList() }
                logger?.debug(
                    priority,
                    message = "Remove from map and dispose all other streams. Map = $_streamAdapters"
                )
            }
        }
        if (!disposeMine) return
        logger?.info(priority, message = "Remove and dispose all my streams")
        // Clears my publishers and resets me's stream list; a null me skips only the list reset.
        _streamAdapters.disconnect().apply {
            values.forEach { it.dispose() }
            clear()
            phoneCall.callParticipants.value.me?.streams?.value = emptyList()
            logger?.debug(
                priority,
                message = "Remove from map and dispose all my streams. Map = $_streamAdapters"
            )
        }
    }
}

/**
 * File-level, so every observer and every PhoneCall in the process shares these two maps.
 */
@Suppress("PropertyName")
private var _streamAdapters = MutableStreamAdapters()

/**
 * The initializer returns the same _streamAdapters instance that the observers mutate, so the
 * registry sees their current contents.
 */
internal val PhoneCall.streamAdapterRegistry by FieldProperty<PhoneCall, StreamAdapters> {
    _streamAdapters
}

/*
 * Each test starts from call(). It joins alice and bob to one room, publishes alice's capturer,
 * and waits for bob to see the stream. It then subscribes bob and waits until both sides report
 * connected. The tests then drive mutes, unsubscribe, unpublish, leave, stats and quality
 * requests, and watch observer callbacks or the server's room map. All rooms are destroyed after
 * each test.
 */
package com.calmevo.video_core_av.room

import com.calmevo.video_core_av.Events
import com.calmevo.video_core_av.MediaStandIn.server
import com.calmevo.video_core_av.joined
import com.calmevo.video_core_av.publish
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.eventually
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.publisher.PublisherState
import com.calmevo.video_core_av.subscriber.Subscriber
import com.calmevo.video_core_av.subscriber.SubscriberObserver
import com.calmevo.video_core_av.subscriber.SubscriberState
import com.calmevo.video_core_av.subscriber.VideoFpsQuality
import com.calmevo.video_core_av.subscriber.VideoResolutionQuality
import com.calmevo.video_core_av.utils.logging.InternalStatsLogger
import com.calmevo.video_core_av.utils.logging.InternalStatsTypes
import com.calmevo.video_core_av.plainCoreHttpStack
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicReference

/**
 * Two clients in one P2P room of the stand-in: one publishes a capturer of its own frames, the
 * other subscribes; offer, answer and candidates go through the server (J2, J3, J10-J13, J17).
 */
@RunWith(RobolectricTestRunner::class)
class PublishSubscribeTest {

    @Before
    fun plainStack() = plainCoreHttpStack()

    @After
    fun leave() = Room.destroyAll()

    @Test
    fun secondClientSubscribesToThePublishedStream() {
        val call = call("pubsub")
        assertEquals(SubscriberState.SUBSCRIBED, call.subscriber.state)
        // call() waited only for the connected callback, so the added callback is still in the
        // record and can be taken here.
        call.subscribed.await("onLocalSubscriberAdded")
        assertEquals(1, call.subscriber.stream.mediaStream!!.videoTracks.size)
        assertEquals(1, call.subscriber.stream.mediaStream!!.audioTracks.size)
        assertEquals("alice", call.subscriber.stream.roomUser!!.userAlias)
    }

    @Test
    fun muteReachesTheSubscriber() {
        val call = call("mute")
        call.publisher.disableVideo(true)
        // The second argument is the muted flag. Each await takes one matching callback from the
        // record, so the mute and the unmute are checked separately.
        call.subscribed.await("onLocalSubscriberVideoMuted") { it[1] == true }
        assertTrue(call.subscriber.stream.isVideoMuted)
        call.publisher.disableVideo(false)
        call.subscribed.await("onLocalSubscriberVideoMuted") { it[1] == false }
    }

    @Test
    fun roomWideMuteKeepsBothFlags() {
        val call = call("mute-all")
        // Audio is muted before video. Once the polled video flag is set, the audio flag and the
        // disabled audio tracks must still hold.
        call.bob.muteAllSubscribersAudio(true)
        call.bob.muteAllSubscribersVideo(true)
        eventually("subscriber video muted") { call.subscriber.stream.isVideoMuted }
        assertTrue(call.subscriber.stream.isAudioMuted)
        assertTrue(call.subscriber.stream.mediaStream!!.audioTracks.none { it.enabled() })
    }

    @Test
    fun unsubscribeClosesThePublishersConnectionToTheSubscriber() {
        val call = call("unsubscribe")
        call.bob.unsubscribe(call.subscriber)
        // Bob's unsubscribe shows on alice's publisher as onLocalPublisherConnected with false.
        call.published.await("onLocalPublisherConnected") { it[1] == false }
        assertEquals(SubscriberState.DISPOSED, call.subscriber.state)
    }

    @Test
    fun unpublishRemovesTheStreamAndLeaveDisconnects() {
        val call = call("unpublish")
        call.alice.unpublish(call.publisher)
        call.published.await("onLocalPublisherStateChanged") { it[1] == PublisherState.UN_PUBLISHED }
        // Bob's room must see the publisher leave under the same stream id, and the server's room
        // must then hold no streams.
        call.bobRoom.await("onRemotePublisherLeft") { (it[0] as Stream).streamId == call.publisher.stream.streamId }
        assertTrue(server.rooms.rooms["unpublish"]!!.streams.isEmpty())
        call.bob.leave()
        call.bobRoom.await("onRoomExit")
        assertEquals(RoomState.DISPOSED, call.bob.roomState)
    }

    @Test
    fun leavingDisposesTheSubscriber() {
        val call = call("leave")
        call.bob.leave()
        eventually("subscriber disposed") { call.subscriber.state == SubscriberState.DISPOSED }
    }

    @Test
    fun statsOfTheCallReachTheStatsObserver() {
        call("stats")
        val events = Events()
        // The observer proxy implements InternalStatsLogger itself, so stats callbacks are
        // recorded like any other callback.
        InternalStatsLogger.addStatsObserver(events.observer<InternalStatsLogger>())
        InternalStatsLogger.start(RuntimeEnvironment.getApplication())
        try {
            @Suppress("UNCHECKED_CAST")
            val stats = events.await("onStats") { (it[1] as Map<InternalStatsTypes, String>)[InternalStatsTypes.SENDER]!!.isNotEmpty() }[1]
                as Map<InternalStatsTypes, String>
            assertTrue(stats[InternalStatsTypes.SENDER]!!.contains("mediaType=video"))
            assertTrue(stats[InternalStatsTypes.ENCODER]!!.contains("CPU%: "))
        } finally {
            InternalStatsLogger.stop()
        }
    }

    @Test
    fun subscribingToAStreamTheServerDoesNotKnowFails() {
        val (alice, _) = joined("unknown")
        val (bob, bobRoom) = joined("unknown")
        val publisher = publish(alice).first
        val stream = bobRoom.await("onRemotePublisherJoined")[0] as Stream
        // Clearing the server's stream map after bob has seen the stream makes his subscribe name
        // an id the server no longer knows. That subscribe must end in FAILED.
        server.rooms.rooms["unknown"]!!.streams.clear()
        val subscribed = Events()
        val subscriber = bob.create(stream).addSubscribeObserver(subscribed.observer<SubscriberObserver>())
        bob.subscribe(subscriber)
        subscribed.await("onLocalSubscriberStateChanged") { it[1] == SubscriberState.FAILED }
        assertEquals(publisher.stream.streamId, subscriber.stream.streamId)
    }

    @Test
    fun qualityRequestSendsTheResolutionAsTheSpatialLayer() {
        val call = call("quality")
        val layer = AtomicReference<Any?>()
        // Listens for signaling_message events on the namespace of the publisher of the room's
        // single stream, and keeps msg.config.qualityLayer when present.
        val namespace = server.rooms.rooms["quality"]!!.streams.values.single().publisher.namespace
        namespace.addEventListener("signaling_message", Any::class.java) { _, data, _ ->
            (((data as Map<*, *>)["msg"] as? Map<*, *>)?.get("config") as? Map<*, *>)?.let { layer.set(it["qualityLayer"]) }
        }
        call.subscriber.setQuality(VideoResolutionQuality.HIGH, VideoFpsQuality.LOW_FPS)
        eventually("a quality request") { layer.get() != null }
        // HIGH resolution becomes spatial layer "1" and LOW_FPS becomes temporal layer "0", both
        // sent as strings.
        assertEquals(mapOf("spatialLayer" to "1", "temporalLayer" to "0"), layer.get())
    }

    /**
     * Bundles both rooms, bob's room record, and the publisher and subscriber with their own
     * records, so a test can wait on any side.
     */
    class Call(
        val alice: Room, val bob: Room, val bobRoom: Events,
        val publisher: Publisher, val published: Events, val subscriber: Subscriber, val subscribed: Events,
    )

    /** Alice publishes, Bob subscribes, and both peer connections connect. */
    private fun call(roomId: String): Call {
        val (alice, _) = joined(roomId)
        val (bob, bobRoom) = joined(roomId)
        val (publisher, published) = publish(alice)
        /**
         * The stream bob's room announces must be alice's, checked by its id.
         */
        val stream = bobRoom.await("onRemotePublisherJoined")[0] as Stream
        assertEquals(publisher.stream.streamId, stream.streamId)
        val subscribed = Events()
        val subscriber = bob.create(stream).addSubscribeObserver(subscribed.observer<SubscriberObserver>())
        bob.subscribe(subscriber)
        /**
         * Waits for the subscriber's connected callback and then the publisher's, each with true
         * as its second argument. Other callbacks stay in the record for the tests.
         */
        subscribed.await("onLocalSubscriberConnected") { it[1] == true }
        published.await("onLocalPublisherConnected") { it[1] == true }
        return Call(alice, bob, bobRoom, publisher, published, subscriber, subscribed)
    }
}

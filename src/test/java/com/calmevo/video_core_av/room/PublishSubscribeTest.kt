package com.calmevo.video_core_av.room

import com.calmevo.video_core_av.Events
import com.calmevo.video_core_av.MediaStandIn.server
import com.calmevo.video_core_av.PushedFrames
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.capturer.capturer
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.publisher.PublisherObserver
import com.calmevo.video_core_av.publisher.PublisherState
import com.calmevo.video_core_av.subscriber.Subscriber
import com.calmevo.video_core_av.subscriber.SubscriberObserver
import com.calmevo.video_core_av.subscriber.SubscriberState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Two clients in one P2P room of the stand-in: one publishes a capturer of its own frames, the
 * other subscribes; offer, answer and candidates go through the server (J2, J3, J10-J13).
 */
@RunWith(RobolectricTestRunner::class)
class PublishSubscribeTest {

    @After
    fun leave() = Room.destroyAll()

    @Test
    fun secondClientSubscribesToThePublishedStream() {
        val call = call("pubsub")
        assertEquals(SubscriberState.SUBSCRIBED, call.subscriber.state)
        call.subscribed.await("onLocalSubscriberAdded")
        assertEquals(1, call.subscriber.stream.mediaStream!!.videoTracks.size)
        assertEquals(1, call.subscriber.stream.mediaStream!!.audioTracks.size)
        assertEquals("alice", call.subscriber.stream.roomUser!!.userAlias)
    }

    @Test
    fun muteReachesTheSubscriber() {
        val call = call("mute")
        call.publisher.disableVideo(true)
        call.subscribed.await("onLocalSubscriberVideoMuted") { it[1] == true }
        assertTrue(call.subscriber.stream.isVideoMuted)
        call.publisher.disableVideo(false)
        call.subscribed.await("onLocalSubscriberVideoMuted") { it[1] == false }
    }

    @Test
    fun unpublishRemovesTheStreamAndLeaveDisconnects() {
        val call = call("unpublish")
        call.alice.unpublish(call.publisher)
        call.published.await("onLocalPublisherStateChanged") { it[1] == PublisherState.UN_PUBLISHED }
        call.bobRoom.await("onRemotePublisherLeft") { (it[0] as Stream).streamId == call.publisher.stream.streamId }
        assertTrue(server.rooms.rooms["unpublish"]!!.streams.isEmpty())
        call.bob.leave()
        call.bobRoom.await("onRoomExit")
        assertEquals(RoomState.DISPOSED, call.bob.roomState)
    }

    @Test
    fun subscribingToAStreamTheServerDoesNotKnowFails() {
        val (alice, _) = joined("unknown")
        val (bob, bobRoom) = joined("unknown")
        val publisher = publish(alice).first
        val stream = bobRoom.await("onRemotePublisherJoined")[0] as Stream
        server.rooms.rooms["unknown"]!!.streams.clear()
        val subscribed = Events()
        val subscriber = bob.create(stream).addSubscribeObserver(subscribed.observer<SubscriberObserver>())
        bob.subscribe(subscriber)
        subscribed.await("onLocalSubscriberStateChanged") { it[1] == SubscriberState.FAILED }
        assertEquals(publisher.stream.streamId, subscriber.stream.streamId)
    }

    class Call(
        val alice: Room, val bob: Room, val bobRoom: Events,
        val publisher: Publisher, val published: Events, val subscriber: Subscriber, val subscribed: Events,
    )

    /** Alice publishes, Bob subscribes, and both peer connections connect. */
    private fun call(roomId: String): Call {
        val (alice, _) = joined(roomId)
        val (bob, bobRoom) = joined(roomId)
        val (publisher, published) = publish(alice)
        val stream = bobRoom.await("onRemotePublisherJoined")[0] as Stream
        assertEquals(publisher.stream.streamId, stream.streamId)
        val subscribed = Events()
        val subscriber = bob.create(stream).addSubscribeObserver(subscribed.observer<SubscriberObserver>())
        bob.subscribe(subscriber)
        subscribed.await("onLocalSubscriberConnected") { it[1] == true }
        published.await("onLocalPublisherConnected") { it[1] == true }
        return Call(alice, bob, bobRoom, publisher, published, subscriber, subscribed)
    }

    private fun joined(roomId: String): Pair<Room, Events> {
        val events = Events()
        val room = Room.get(RoomToken(server.rooms.issueToken(roomId))).addRoomObserver(events.observer<RoomObserver>())
        room.join()
        events.await("onRoomEnter")
        return room to events
    }

    private fun publish(room: Room): Pair<Publisher, Events> {
        val frames = PushedFrames()
        val capturer = capturer {
            video = { frameProvider = frames }
            audio = default()
        }
        capturer.start()
        val events = Events()
        val publisher = room.create(RoomUser("alice")).setCapturer(capturer).addPublisherObserver(events.observer<PublisherObserver>())
        room.publish(publisher)
        events.await("onLocalPublisherStateChanged") { it[1] == PublisherState.PUBLISHED }
        return publisher to events
    }
}

package com.calmevo.video_core_av.publisher

import com.calmevo.video_core_av.Events
import com.calmevo.video_core_av.MediaStandIn.server
import com.calmevo.video_core_av.joined
import com.calmevo.video_core_av.peerconnection.bandwidthThrottling.FixedBandwidthThrottlingStrategy
import com.calmevo.video_core_av.publish
import com.calmevo.video_core_av.room.Room
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import com.calmevo.video_core_av.plainCoreHttpStack
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** What a publisher sends beyond its stream: a bandwidth cap in its offer (J16) and broadcasts (J14). */
@RunWith(RobolectricTestRunner::class)
class PublisherTest {

    /**
     * Holds the sockets opened by subscriberSeesOffer, so that leave() can close them.
     */
    private val sockets = mutableListOf<Socket>()

    @Before
    fun plainStack() = plainCoreHttpStack()

    @After
    fun leave() {
        Room.destroyAll()
        sockets.forEach { it.close() }
    }

    @Test
    fun bandwidthLimitIsWrittenIntoTheVideoSectionOfTheOffer() {
        val (alice, _) = joined("bandwidth")
        val publisher = publish(alice) { setBandwidthThrottlingStrategy(FixedBandwidthThrottlingStrategy(250)) }.first
        val offer = subscriberSeesOffer("bandwidth", publisher.stream.streamId)
        // The text after m=video must carry the cap. The check below makes sure no session-level
        // or audio line carries b=AS.
        assertTrue(offer, offer.substringAfter("m=video").contains("b=AS:250"))
        assertFalse(offer, offer.substringBefore("m=video").contains("b=AS"))
    }

    @Test
    fun broadcastStartsAndStopsInARoutedRoomOnly() {
        val (routed, _) = joined("broadcast", p2p = false)
        val publisher = publish(routed).first
        val events = Events()
        publisher.startBroadcast(events.observer<BroadcastingListener>())
        // onSuccess carries the broadcast id built from the stream id, and then true for started.
        // Stopping reports false in that same slot.
        assertEquals(listOf("broadcast-${publisher.stream.streamId}", true), events.await("onSuccess"))
        assertTrue(publisher.isBroadcasting)
        publisher.stopBroadcast(events.observer<BroadcastingListener>())
        events.await("onSuccess") { it[1] == false }
        assertFalse(publisher.isBroadcasting)

        val (relayed, _) = joined("no-broadcast")
        // joined defaults to p2p = true, so this room is P2P. startBroadcast must therefore fail
        // through onError, whose third argument holds the exception.
        publish(relayed).first.startBroadcast(events.observer<BroadcastingListener>())
        assertEquals("Broadcast not supported in this type of Room.", (events.await("onError")[2] as BroadcastingException).message)
    }

    /** Subscribes to [streamId] with a bare Socket.IO client and returns the offer relayed to it. */
    private fun subscriberSeesOffer(roomId: String, streamId: String): String {
        // The issued token is Base64-encoded JSON. Decoding it gives the url the raw client
        // connects to, and the object it sends in the token event.
        val token = JSONObject(String(Base64.getDecoder().decode(server.rooms.issueToken(roomId))))
        val socket = IO.socket(token.getString("url"), IO.Options().apply {
            transports = arrayOf("websocket")
            forceNew = true
            reconnection = false
        })
        sockets += socket
        val offers = LinkedBlockingQueue<String>()
        // Only messages whose msg has type offer are queued; any other type is ignored.
        socket.on("signaling_message_peer") { args ->
            val msg = (args[0] as JSONObject).getJSONObject("msg")
            if (msg.getString("type") == "offer") offers.put(msg.getString("sdp"))
        }
        socket.on(Socket.EVENT_CONNECT) {
            // Subscribe is sent from the token acknowledgement, so the server has accepted the
            // token before the subscription.
            socket.emit("token", token, Ack {
                socket.emit("subscribe", JSONObject().put("streamId", streamId), JSONObject(), Ack {})
            })
        }
        socket.connect()
        // poll returns null if no offer comes within 10 seconds, and !! then fails the test.
        return offers.poll(10, TimeUnit.SECONDS)!!
    }
}

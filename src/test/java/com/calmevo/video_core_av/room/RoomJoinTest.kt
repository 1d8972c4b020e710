/*
 * Joins a room through Room.get with a token the server issued, and reads the outcome from the
 * events its observer records. An unchanged token enters a connected relay room whose id is the
 * one the token was issued for. The same token with its signature value rewritten ends in a room
 * error and the failed state. A plain HTTP stack is installed before each test, and every room is
 * destroyed after it.
 */
package com.calmevo.video_core_av.room

import com.calmevo.video_core_av.Events
import com.calmevo.video_core_av.MediaStandIn.server
import com.calmevo.video_core_av.plainCoreHttpStack
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** Joining a media room of the stand-in server with the token it issued (J9). */
@RunWith(RobolectricTestRunner::class)
class RoomJoinTest {

    @Before
    fun plainStack() = plainCoreHttpStack()

    @After
    fun leave() = Room.destroyAll()

    @Test
    fun issuedTokenJoinsTheRoom() {
        val events = Events()
        val room = Room.get(RoomToken(server.rooms.issueToken("join"))).addRoomObserver(events.observer<RoomObserver>())
        room.join()
        events.await("onRoomEnter")
        assertEquals(RoomState.CONNECTED, room.roomState)
        assertEquals(RoomType.RELAY, room.roomInfo!!.roomType)
        assertEquals("join", room.roomInfo!!.roomId)
    }

    @Test
    fun tokenWithAForgedSignatureFailsTheRoom() {
        // The token is Base64 text, so it is decoded before the regex swaps only the signature
        // value; the rest of the token is re-encoded as it was.
        val issued = String(Base64.getDecoder().decode(server.rooms.issueToken("forged")))
        val forged = issued.replace(Regex("\"signature\":\"[^\"]*\""), "\"signature\":\"forged\"")
        val events = Events()
        val room = Room.get(RoomToken(Base64.getEncoder().encodeToString(forged.toByteArray())))
            .addRoomObserver(events.observer<RoomObserver>())
        room.join()
        assertEquals(listOf("Invalid token"), events.await("onRoomError"))
        assertEquals(RoomState.FAILED, room.roomState)
    }
}

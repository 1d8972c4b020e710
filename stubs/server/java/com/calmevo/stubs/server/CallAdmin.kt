// Stand-in communication server (not part of the SDK): what the server and a call's admin do inside
// a running call, each sent on the call sockets of its participants: recording that starts, stops
// or fails on a published stream, an admin muting a participant's microphone, an identity check
// that verifies a participant. It also relays the snapshot events between the participants, like
// the other in-call custom events.
package com.calmevo.stubs.server

import com.corundumstudio.socketio.AckCallback
import com.corundumstudio.socketio.SocketIONamespace

class CallAdmin(private val calls: Calls, private val mediaRooms: MediaRooms) {

    fun register(namespace: SocketIONamespace) {
        // A requestor asks the publisher of a stream for a snapshot; the publisher answers.
        SNAPSHOT_EVENTS.forEach { event ->
            namespace.addEventListener(event, Any::class.java) { client, data, ack ->
                val room = client.get<String>(Calls.ROOM)?.let { calls.rooms[it] } ?: return@addEventListener
                room.sockets.values.filter { it != client }.forEach { it.sendEvent(event, data) }
                ack.sendAckData(mapOf("status" to 200, "data" to null, "error" to null))
            }
        }
    }

    /** Recording of the call [roomAlias] starts or stops: every participant's call socket hears it. */
    fun record(roomAlias: String, started: Boolean) =
        calls.rooms.getValue(roomAlias).sockets.values.forEach { it.sendEvent(if (started) "room:recording:start" else "room:recording:stop") }

    /** The media server fails to record the streams published in the call's media room: each publisher hears it. */
    fun failRecording(roomAlias: String, error: String, message: String) =
        mediaRooms.rooms[roomAlias]?.streams?.values?.forEach { stream ->
            stream.publisher.sendEvent("onRecordingError", mapOf("error" to error, "message" to message, "stream" to stream.description))
        }

    /** Admin [by] mutes [user]'s microphone in the call; [answered] gets the client's reply ({data} or {error{code, message}}). */
    fun mute(roomAlias: String, user: String, by: String, answered: (Any?) -> Unit) =
        calls.rooms.getValue(roomAlias).sockets.getValue(user).sendEvent(
            "room:admin:mute_audio",
            object : AckCallback<Any>(Any::class.java, ACK_SECONDS) {
                override fun onSuccess(result: Any?) = answered(result)
            },
            mapOf("userAlias" to by),
        )

    /** The identity of [user] was checked: the other participants hear whether it is verified. */
    fun verify(roomAlias: String, user: String, verified: Boolean) =
        calls.rooms.getValue(roomAlias).sockets.filterKeys { it != user }.values
            .forEach { it.sendEvent("call:user:verified", mapOf("userId" to user, "verified" to verified)) }

    companion object {
        const val ACK_SECONDS = 10

        val SNAPSHOT_EVENTS = listOf("snapshot:request", "snapshot:supported", "snapshot:request:fulfilled", "snapshot:request:failed")
    }
}

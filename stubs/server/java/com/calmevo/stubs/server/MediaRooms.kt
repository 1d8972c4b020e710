// Stand-in for the media-room server (Licode/Erizo style, not part of the SDK): it issues room
// tokens that point at its own Socket.IO namespace, checks them when a client emits `token`, keeps
// each room's published streams, relays signalling messages between the peers of a P2P room, and
// tells the room of published, removed and updated streams. It has no media engine: in a ROUTED
// room nobody answers a publisher's or subscriber's offer.
package com.calmevo.stubs.server

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIONamespace
import com.corundumstudio.socketio.SocketIOServer
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaRooms(io: SocketIOServer, private val baseUrl: String) {

    class Room(val id: String, val p2p: Boolean) {
        /** Published streams by id: the publisher's description plus the publisher's socket. */
        val streams = ConcurrentHashMap<String, Stream>()
    }

    class Stream(val id: String, val room: Room, val publisher: SocketIOClient, val description: MutableMap<String, Any?>)

    private class Token(val tokenId: String, val signature: String, val room: Room)

    val rooms = ConcurrentHashMap<String, Room>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val random = SecureRandom()
    private val ids = AtomicLong(System.currentTimeMillis() % 1_000_000 * 1_000)

    private val namespace: SocketIONamespace = io.addNamespace(NAMESPACE)

    init {
        namespace.addEventListener("token", Any::class.java) { client, data, ack -> onToken(client, data, ack) }
        namespace.addEventListener("publish", Any::class.java) { client, data, ack -> onPublish(client, data, ack) }
        namespace.addEventListener("subscribe", Any::class.java) { client, data, ack -> onSubscribe(client, data, ack) }
        namespace.addEventListener("signaling_message", Any::class.java) { client, data, _ -> onSignalingMessage(client, data) }
        namespace.addEventListener("unpublish", Any::class.java) { client, data, ack -> onUnpublish(client, data, ack) }
        namespace.addEventListener("unsubscribe", Any::class.java) { client, data, ack -> onUnsubscribe(client, data, ack) }
        namespace.addEventListener("streamUpdateConfig", Any::class.java) { client, data, _ -> onStreamUpdateConfig(client, data) }
        namespace.addEventListener("startBroadcast", Any::class.java) { client, data, ack -> onStartBroadcast(client, data, ack) }
        namespace.addEventListener("stopBroadcast", Any::class.java) { _, _, ack -> ack.sendAckData(true) }
        namespace.addEventListener("reconnected", Any::class.java) { client, _, ack ->
            ack.sendAckData(false, room(client)?.streams?.values?.map { it.description }.orEmpty())
        }
        namespace.addDisconnectListener { client -> room(client)?.let { removeStreams(it) { stream -> stream.publisher == client } } }
    }

    /**
     * A room token for [roomId] (the room is made with the first token): base64 JSON with the
     * socket's address, as the media server hands them out. Its signature is checked on `token`.
     */
    fun issueToken(roomId: String, p2p: Boolean = true): String {
        val room = rooms.computeIfAbsent(roomId) { Room(roomId, p2p) }
        val token = Token(secret(), secret(), room).also { tokens[it.tokenId] = it }
        val json = HttpFront.JSON.writeValueAsString(
            mapOf(
                "url" to baseUrl + NAMESPACE, "host" to baseUrl.substringAfter("://"), "secure" to false,
                "signature" to token.signature, "tokenId" to token.tokenId,
            )
        )
        return Base64.getEncoder().encodeToString(json.toByteArray())
    }

    /** Joins the client to the token's room and answers with the room's properties and streams. */
    private fun onToken(client: SocketIOClient, data: Any?, ack: AckRequest) {
        val fields = data as? Map<*, *>
        val token = tokens[fields?.get("tokenId")]?.takeIf { it.signature == fields?.get("signature") }
            ?: return ack.sendAckData("error", "Invalid token")
        client.set(ROOM, token.room.id)
        client.joinRoom(token.room.id)
        ack.sendAckData(
            "success",
            mapOf(
                "id" to token.room.id, "clientId" to client.sessionId.toString(), "sessionId" to client.sessionId.toString(),
                "defaultVideoBW" to 300, "maxVideoBW" to 300, "p2p" to token.room.p2p,
                "iceServers" to listOf(mapOf("url" to "stun:127.0.0.1:3478")),
                "streams" to token.room.streams.values.map { it.description },
            )
        )
    }

    /** Gives the stream an id, keeps it and tells the room, its publisher too; the ack carries the id. */
    private fun onPublish(client: SocketIOClient, data: Any?, ack: AckRequest) {
        val room = room(client) ?: return ack.sendAckData(null, "Not in a room")
        val id = ids.incrementAndGet().toString()
        val description = ((data as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()).toMutableMap()
        // The stream is known by the server's id from now on, whatever id the publisher sent.
        description -= listOf("streamId", "to")
        description["id"] = id
        room.streams[id] = Stream(id, room, client, description)
        ack.sendAckData(id.toLong())
        namespace.getRoomOperations(room.id).sendEvent("onAddStream", description)
    }

    /**
     * Accepts a subscription to a stream of the room; in a P2P room the publisher is asked to
     * connect to the subscriber with `publish_me`.
     */
    private fun onSubscribe(client: SocketIOClient, data: Any?, ack: AckRequest) {
        val stream = stream(client, (data as? Map<*, *>)?.let { it["streamId"] ?: it["id"] ?: it["to"] })
            ?: return ack.sendAckData(null, "Stream not found")
        ack.sendAckData(true)
        if (stream.room.p2p)
            stream.publisher.sendEvent("publish_me", mapOf("streamId" to stream.id, "peerSocket" to client.sessionId.toString()))
    }

    /** Passes a P2P peer's offer, answer or candidate on to the peer it names, naming the sender. */
    private fun onSignalingMessage(client: SocketIOClient, data: Any?) {
        val message = data as? Map<*, *> ?: return
        val room = room(client)?.takeIf { it.p2p } ?: return
        val peer = runCatching { namespace.getClient(java.util.UUID.fromString(message["peerSocket"].toString())) }.getOrNull()
            ?.takeIf { room(it) == room } ?: return
        peer.sendEvent(
            "signaling_message_peer",
            mapOf("streamId" to message["streamId"], "peerSocket" to client.sessionId.toString(), "msg" to message["msg"])
        )
    }

    private fun onUnpublish(client: SocketIOClient, data: Any?, ack: AckRequest) {
        val room = room(client) ?: return ack.sendAckData(null, "Not in a room")
        removeStreams(room) { it.id == data?.toString() && it.publisher == client }
        ack.sendAckData(true)
    }

    /** In a P2P room the publisher is asked to drop its connection to the subscriber. */
    private fun onUnsubscribe(client: SocketIOClient, data: Any?, ack: AckRequest) {
        val stream = stream(client, data) ?: return ack.sendAckData(null, "Stream not found")
        if (stream.room.p2p)
            stream.publisher.sendEvent("unpublish_me", mapOf("streamId" to stream.id, "peerSocket" to client.sessionId.toString()))
        ack.sendAckData(true)
    }

    /** Keeps the publisher's new mute and screen flags and tells the rest of the room. */
    private fun onStreamUpdateConfig(client: SocketIOClient, data: Any?) {
        val update = data as? Map<*, *> ?: return
        val stream = stream(client, update["streamId"])?.takeIf { it.publisher == client } ?: return
        val config = update["config"] as? Map<*, *> ?: return
        config["audioMuted"]?.let { stream.description["audioMuted"] = it }
        config["videoMuted"]?.let { stream.description["videoMuted"] = it }
        config["screen"]?.let { stream.description["screen"] = it }
        namespace.getRoomOperations(stream.room.id).sendEvent(
            "onUpdateStreamConfig", client,
            mapOf("streamId" to stream.id, "config" to config, "peerSocket" to client.sessionId.toString())
        )
    }

    /** Only the publisher of a stream of a ROUTED room can broadcast it. */
    private fun onStartBroadcast(client: SocketIOClient, data: Any?, ack: AckRequest) {
        val stream = stream(client, (data as? Map<*, *>)?.get("to"))?.takeIf { it.publisher == client && !it.room.p2p }
            ?: return ack.sendAckData(true, "Stream not found")
        ack.sendAckData(false, "broadcast-${stream.id}")
    }

    private fun removeStreams(room: Room, which: (Stream) -> Boolean) {
        room.streams.values.filter(which).forEach { stream ->
            room.streams.remove(stream.id)
            namespace.getRoomOperations(room.id).sendEvent("onRemoveStream", mapOf("id" to stream.id))
        }
    }

    private fun room(client: SocketIOClient): Room? = client.get<String>(ROOM)?.let(rooms::get)

    private fun stream(client: SocketIOClient, id: Any?): Stream? = room(client)?.streams?.get(id?.toString())

    private fun secret(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also(random::nextBytes))

    companion object {
        /** The Socket.IO namespace of the media rooms, at netty-socketio's own engine.io path. */
        const val NAMESPACE = "/licode"

        /** Client store key: the room a socket joined with its token. */
        const val ROOM = "media-room"
    }
}

// Stand-in communication server (not part of the SDK): calls. On the dial socket it creates,
// joins (by join url or by an access link issued for the call), rings, answers, upgrades and leaves rooms, tells the other participants, and lists a
// user's active calls; each call has a call socket (path /call/socket, query token=<jwt>) that
// hands out the media-room token, tracks who is in the room, relays the in-call custom events and
// reports automatic recording; calls are rated over HTTP.
package com.calmevo.stubs.server

import com.calmevo.stubs.server.HttpFront.Reply
import com.calmevo.stubs.server.HttpFront.Route
import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.AuthTokenResult
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIONamespace
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Calls(private val dial: DialSocket, private val mediaRooms: MediaRooms, private val baseUrl: () -> String) {

    /** One call: its participants' statuses by user id and the jwt each one reaches the call socket with. */
    inner class Room(val alias: String, val initiator: String, val options: Map<String, Any?>) {
        val statuses = LinkedHashMap<String, String>()
        val jwts = LinkedHashMap<String, String>()
        val sockets = ConcurrentHashMap<String, SocketIOClient>()
        val sessionAlias = UUID.randomUUID().toString()
        /** The participants who upgraded an audio upgradable call to video. */
        val upgraded: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val joinUrl get() = "${baseUrl()}/join/$alias"
        /** The access links issued for this call: each also joins it as a url. */
        val accessLinks: MutableSet<String> = ConcurrentHashMap.newKeySet()
        var ended = false

        fun add(user: String, status: String) {
            statuses[user] = status
            jwts.getOrPut(user) { UUID.randomUUID().toString() }
        }

        /** Busy means the call holds the user: its caller, or a callee who answered. */
        fun holds(user: String) = !ended && (user == initiator || statuses[user] == ANSWERED)

        /** The room as the dial socket describes it to [user]: DialCallResponse. */
        fun describe(user: String) = mapOf(
            "roomAlias" to alias,
            "callHost" to mapOf("jwt" to jwts[user], "url" to baseUrl(), "query" to "", "path" to CALL_PATH),
            "initiator" to initiator,
            "users" to statuses.map { (id, status) -> mapOf("user" to mapOf("userAlias" to id), "status" to status) },
            "options" to options + ("live" to !ended),
            "joinUrl" to joinUrl,
        )

        /** Sends [event] with [data] to the dial sockets of every participant but [except]. */
        fun tellOthers(except: String, event: String, data: Any) =
            statuses.keys.filter { it != except }.forEach { user -> dial.sockets[user].orEmpty().forEach { it.sendEvent(event, data) } }
    }

    val rooms = ConcurrentHashMap<String, Room>()

    /** Ratings sent for each call session: {rating, message, sessionAlias}. */
    val ratings = mutableListOf<Map<*, *>>()

    val routes = listOf(
        Route("POST", Regex("/connect/api/rate")) { request ->
            val jwt = request.header("Authorization")?.removePrefix("Bearer ")
            val body = HttpFront.JSON.readValue(request.request.content().toString(StandardCharsets.UTF_8), Map::class.java)
            if (rooms.values.none { it.sessionAlias == body["sessionAlias"] && jwt in it.jwts.values }) Reply(401, mapOf("error" to "Unknown call"))
            else synchronized(ratings) { ratings += body; Reply(200, emptyMap<String, Any>()) }
        },
    )

    fun registerDialEvents(namespace: SocketIONamespace) {
        namespace.addEventListener("room:create", Map::class.java) { client, request, ack ->
            val caller = client.get<String>(StandInServer.USER)
            val callees = (request["callee"] as List<*>).map { it.toString() }
            synchronized(this) {
                when {
                    rooms.values.any { it.holds(caller) } -> ack.error("current_user_busy", "You are already in a call")
                    callees.all { callee -> rooms.values.any { it.holds(callee) } } -> ack.error("all_users_busy", "Every user called is busy")
                    else -> {
                        val options = mapOf(
                            "duration" to request["duration"], "recording" to request["recording"],
                            "callType" to request["callType"], "creationDate" to Instant.now().toString(),
                        )
                        val room = Room(UUID.randomUUID().toString(), caller, options).apply {
                            add(caller, "")
                            callees.forEach { add(it, "") }
                        }
                        rooms[room.alias] = room
                        ack.data(room.describe(caller))
                        callees.forEach { callee -> dial.sockets[callee].orEmpty().forEach { it.sendEvent("room:dial_incoming", room.describe(callee)) } }
                    }
                }
            }
        }
        namespace.addEventListener("room:join_url", Map::class.java) { client, request, ack ->
            val user = client.get<String>(StandInServer.USER)
            val room = rooms.values.firstOrNull { (it.joinUrl == request["url"] || request["url"] in it.accessLinks) && !it.ended }
                ?: return@addEventListener ack.error("room_not_found", "No call at this url")
            synchronized(this) { if (user !in room.statuses) room.add(user, ANSWERED) else room.statuses[user] = ANSWERED }
            ack.data(room.describe(user))
        }
        namespace.addEventListener("room:participant:update", Map::class.java) { client, request, ack ->
            inRoom(client, request, ack) { room, user ->
                val state = request["state"].toString()
                room.statuses[user] = state
                room.tellOthers(user, "room:participant_status_changed", mapOf("roomAlias" to room.alias, "userAlias" to user, "reason" to state))
                ack.data(null)
            }
        }
        namespace.addEventListener("room:dial_answer", Map::class.java) { client, request, ack ->
            inRoom(client, request, ack) { room, user ->
                room.statuses[user] = ANSWERED
                ack.data(mapOf("roomAlias" to room.alias, "callHost" to room.describe(user)["callHost"]))
                room.tellOthers(user, "room:dial_answered", mapOf("roomAlias" to room.alias, "userAlias" to user))
            }
        }
        namespace.addEventListener("room:upgrade_video", Map::class.java) { client, request, ack ->
            inRoom(client, request, ack) { room, user ->
                room.upgraded += user
                ack.data(mapOf("roomAlias" to room.alias, "userAlias" to user))
                room.tellOthers(user, "room:video_upgraded", mapOf("roomAlias" to room.alias, "userAlias" to user))
            }
        }
        namespace.addEventListener("room:leave", Map::class.java) { client, request, ack ->
            inRoom(client, request, ack) { room, user -> leave(room, user, request["reason"]?.toString() ?: "hangup"); ack.data(null) }
        }
        // A user whose last dial socket goes leaves every call they are in.
        namespace.addDisconnectListener { client ->
            val user = client.get<String>(StandInServer.USER) ?: return@addDisconnectListener
            if (client.get<String>(ROOM) != null || dial.sockets[user].orEmpty().any { it != client }) return@addDisconnectListener
            rooms.values.filter { !it.ended && it.statuses[user] != "left" && it.statuses[user] != "declined" && user in it.statuses }
                .forEach { leave(it, user, "user_disconnected") }
        }
        namespace.addEventListener("room:get_active_calls_list", Any::class.java) { client, _, ack ->
            val user = client.get<String>(StandInServer.USER)
            ack.data(mapOf("activeCalls" to rooms.values.filter { !it.ended && user in it.statuses }.map { it.describe(user) }))
        }
    }

    /** An access link that connects [userId] (see [Directory.issueAccessLink]) and joins [room] by url. */
    fun issueAccessLink(room: Room, userId: String, directory: Directory): String =
        directory.issueAccessLink(userId, room.joinUrl).also { room.accessLinks += it }

    /**
     * [user] leaves [room]. A callee who had not answered declines; the caller leaving before
     * anyone answered stops the dial; otherwise the call ends once fewer than two remain in it.
     */
    private fun leave(room: Room, user: String, reason: String) = synchronized(this) {
        val answered = room.statuses.filterKeys { it != room.initiator }.filterValues { it == ANSWERED }.keys
        when {
            user != room.initiator && room.statuses[user] != ANSWERED -> {
                room.statuses[user] = "declined"
                room.tellOthers(user, "room:dial_declined", mapOf("roomAlias" to room.alias, "userAlias" to user, "reason" to reason))
                if (room.statuses.filterKeys { it != room.initiator }.values.all { it == "declined" }) room.ended = true
            }
            user == room.initiator && answered.isEmpty() -> {
                room.ended = true
                room.tellOthers(user, "room:dial_stopped", mapOf("roomAlias" to room.alias, "userAlias" to user, "reason" to reason))
            }
            else -> {
                room.statuses[user] = "left"
                if (room.statuses.values.count { it == ANSWERED } + (if (room.statuses[room.initiator] != "left") 1 else 0) < 2) {
                    room.ended = true
                    room.tellOthers(user, "room:deleted", mapOf("roomAlias" to room.alias, "userAlias" to user, "reason" to reason))
                }
            }
        }
    }

    private fun inRoom(client: SocketIOClient, request: Map<*, *>, ack: AckRequest, handle: (Room, String) -> Unit) {
        val user = client.get<String>(StandInServer.USER)
        val room = rooms[request["roomAlias"]]?.takeIf { user in it.statuses } ?: return ack.error("room_not_found", "No such call")
        handle(room, user)
    }

    /** The call socket's auth: the jwt in its query names the call and the user. */
    fun authenticate(client: SocketIOClient): AuthTokenResult {
        val jwt = client.handshakeData.getSingleUrlParam("token")
        val room = rooms.values.firstOrNull { jwt in it.jwts.values && !it.ended }
            ?: return AuthTokenResult(false, mapOf("message" to "Unknown call token"))
        client.set(StandInServer.USER, room.jwts.entries.first { it.value == jwt }.key)
        client.set(ROOM, room.alias)
        return AuthTokenResult.AuthTokenResultSuccess
    }

    fun onConnect(client: SocketIOClient) {
        val room = roomOf(client) ?: return
        val user = client.get<String>(StandInServer.USER)
        room.sockets[user] = client
        client.sendEvent("tokenReceived", mapOf(
            "roomTypeId" to "p2p", "token" to mediaToken(room), "recording" to recordsAutomatically(room), "sessionAlias" to room.sessionAlias,
        ))
        client.sendEvent("room:connectedUsers", room.sockets.keys.associateWith { mapOf("userInfo" to mapOf("alias" to it)) })
        room.sockets.filterKeys { it != user }.values.forEach { it.sendEvent("room:userConnection", mapOf("userInfo" to mapOf("alias" to user))) }
    }

    fun onDisconnect(client: SocketIOClient) {
        val room = roomOf(client) ?: return
        val user = client.get<String>(StandInServer.USER)
        if (room.sockets.remove(user, client)) room.sockets.values.forEach { it.sendEvent("room:userDisconnection", mapOf("userAlias" to user)) }
    }

    fun registerCallEvents(namespace: SocketIONamespace) {
        namespace.addEventListener("room:recording:init", Any::class.java) { client, _, _ ->
            roomOf(client)?.takeIf { recordsAutomatically(it) }?.let { client.sendEvent("room:recording:start") }
        }
        // In-call custom events go to the other participants in the call as they came.
        CALL_EVENTS.forEach { event ->
            namespace.addEventListener(event, Any::class.java) { client, data, ack ->
                val room = roomOf(client) ?: return@addEventListener
                room.sockets.values.filter { it != client }.forEach { it.sendEvent(event, data) }
                ack.data(null)
            }
        }
    }

    private fun roomOf(client: SocketIOClient) = client.get<String>(ROOM)?.let { rooms[it] }

    private fun recordsAutomatically(room: Room) = room.options["recording"] == "automatic"

    /** The media-room token: base64 JSON of the room's host, signature and id. */
    /** The call's media room: a P2P room of the stand-in's media rooms, named after the call. */
    private fun mediaToken(room: Room): String = mediaRooms.issueToken(room.alias)

    private fun AckRequest.data(data: Any?) = sendAckData(mapOf("status" to 200, "data" to data, "error" to null))

    private fun AckRequest.error(code: String, message: String) =
        sendAckData(mapOf("status" to 400, "data" to null, "error" to mapOf("code" to code, "message" to message)))

    companion object {
        const val ANSWERED = "answered"

        /** The call socket's engine.io path. */
        const val CALL_PATH = "/call/socket"

        /** Client store key: the call a call socket belongs to. */
        const val ROOM = "room"

        /** The in-call custom events the call socket relays. */
        val CALL_EVENTS = listOf("stream:cursor:move", "upload:new", "call:user:verified", "room:admin:mute_audio")
    }
}

// Stand-in chat server (not part of the SDK): issues chat tokens on the dial socket's
// `chat:token:create` event, and serves the chat socket (engine.io path /chat/): authentication by
// the `token` header, one-to-one and group channels, messages, read state, typing, presence,
// channel and message diffs for catch-up, and channel removal. Replies are wrapped as
// {status, data, error}.
package com.calmevo.stubs.server

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIONamespace
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ChatServer(
    private val directory: Directory,
    private val settings: StandInServer.Settings,
    private val namespace: SocketIONamespace,
    private val serviceOf: (SocketIOClient) -> String?,
) {

    class Message(
        val id: String, val channelId: String, val senderId: String, val body: String,
        val createdAt: Instant, val attributes: String,
    )

    class Channel(
        val id: String, val participants: List<String>, val name: String?, val otoKey: String?,
        val roomAlias: String?, val createdAt: Instant,
    ) {
        var updatedAt: Instant = createdAt
        val messages = mutableListOf<Message>()
        /** The last message each participant has read. */
        val lastRead = HashMap<String, Message>()
        /** When each participant removed the channel from their list. */
        val removedAt = HashMap<String, Instant>()
    }

    private class ChatToken(val userId: String, val expiresAt: Instant)

    private val lock = Any()
    private val tokens = HashMap<String, ChatToken>()
    private val channels = LinkedHashMap<String, Channel>()
    private val lastAccess = HashMap<String, Instant>()
    private var lastTime = Instant.EPOCH
    private val random = SecureRandom()

    /** The authenticated chat sockets of each user. */
    val sockets = ConcurrentHashMap<String, MutableSet<SocketIOClient>>()

    /** The users whose presence each chat socket has subscribed to. */
    private val presenceSubscriptions = ConcurrentHashMap<SocketIOClient, MutableSet<String>>()

    init {
        on("chat:token:create", service = "dial") { client, _ ->
            val userId = client.get<String>(StandInServer.USER)
            val token = secret()
            tokens[token] = ChatToken(userId, Instant.now().plusSeconds(settings.tokenLifetimeSeconds))
            ok(mapOf("accessToken" to token, "expiresIn" to settings.tokenLifetimeSeconds.toString()))
        }
        on("chat:token:update") { client, request ->
            val issued = tokens[request["newToken"]]
            if (issued == null || issued.userId != client.user || issued.expiresAt.isBefore(Instant.now()))
                error("004", "Invalid token")
            else ok(mapOf("user" to loggedUser(issued.userId), "expiresAt" to format(issued.expiresAt)))
        }
        on("channel:oto:add") { client, request ->
            val other = request["participant"] as? String
            if (directory.user(other) == null || other == client.user) return@on error("400", "Invalid participant")
            val key = listOf(client.user, other!!).sorted().joinToString("#")
            val channel = channels.values.firstOrNull { it.otoKey == key }
                ?: Channel(UUID.randomUUID().toString(), listOf(client.user, other), null, key, null, now()).also {
                    channels[it.id] = it
                    pushTo(listOf(other), "channel:oto:added", remote(it))
                }
            channel.removedAt.remove(client.user)
            ok(remote(channel))
        }
        on("channel:group:add") { client, request ->
            val others = (request["participants"] as? List<*>).orEmpty().map { it.toString() }
            if (others.isEmpty() || others.any { directory.user(it) == null }) return@on error("400", "Invalid participants")
            val alias = request["roomStructureKey"] as? String
            val channel = channels.values.firstOrNull { alias != null && it.roomAlias == alias }
                ?: Channel(UUID.randomUUID().toString(), listOf(client.user) + others, request["name"] as? String, null, alias, now())
                    .also { channels[it.id] = it }
            ok(remote(channel))
        }
        on("user:channel:remove") { client, request ->
            val channel = channelOf(client, request) ?: return@on error("404", "Unknown channel")
            if (channel.removedAt.putIfAbsent(client.user, now()) == null)
                pushTo(listOf(client.user), "user:channel:removed", channel.id)
            ok(channel.id)
        }
        on("user:channel:details") { client, request ->
            channelOf(client, request)?.let { ok(remote(it)) } ?: error("404", "Unknown channel")
        }
        on("channels:details:paginated") { client, request ->
            val page = visibleChannels(client.user).sortedByDescending { it.updatedAt }
                .let { list -> list.drop(list.indexOfFirst { it.id == request["anchor"] } + 1) }
                .take((request["pageSize"] as? Number)?.toInt() ?: 20)
            ok(mapOf("channels" to page.map(::remote), "anchor" to page.lastOrNull()?.id))
        }
        on("user:channels:diff") { client, request ->
            val from = parse(request["dateFrom"] as? String)
            val mine = channels.values.filter { client.user in it.participants }
            ok(mapOf(
                "channelsCreated" to mine.filter { it.createdAt > from && client.user !in it.removedAt }.map(::remote),
                // A channel created since dateFrom that has changed since is listed as updated too.
                "channelsUpdated" to mine.filter { it.updatedAt > from && client.user !in it.removedAt }.map(::remote),
                "channelsDeleted" to mine.filter { (it.removedAt[client.user] ?: Instant.MIN) > from }.map(::remote),
            ))
        }
        on("channel:message:add") { client, request ->
            val channel = channelOf(client, request) ?: return@on error("404", "Unknown channel")
            val message = Message(
                UUID.randomUUID().toString(), channel.id, client.user, request["messageBody"] as? String ?: "", now(),
                request["attributes"] as? String ?: "{}",
            )
            channel.messages += message
            channel.updatedAt = message.createdAt
            channel.removedAt.clear()
            // The sender has read what they wrote.
            channel.lastRead[client.user] = message
            pushTo(channel.participants, "channel:message:added", remote(message))
            pushTo(channel.participants, "channel:message:updated_last_read", remote(channel))
            ok(remote(message))
        }
        on("channel:message:list") { client, request ->
            val channel = channelOf(client, request) ?: return@on error("404", "Unknown channel")
            val newestFirst = channel.messages.reversed()
            val page = newestFirst.drop(newestFirst.indexOfFirst { it.id == request["anchor"] } + 1).take(PAGE_SIZE)
            ok(mapOf("messages" to page.map(::remote), "anchor" to page.lastOrNull()?.id, "prevAnchor" to request["anchor"]))
        }
        on("channel:messages:diff") { client, request ->
            val channel = channelOf(client, request) ?: return@on error("404", "Unknown channel")
            val after = channel.messages.filter { it.createdAt > parse(request["dateFrom"] as? String) }
            val page = after.drop(after.indexOfFirst { it.id == request["anchor"] } + 1)
                .take((request["pageSize"] as? Number)?.toInt() ?: PAGE_SIZE)
            ok(mapOf("messages" to page.map(::remote), "anchor" to page.lastOrNull()?.id))
        }
        on("channel:message:update_last_read") { client, request ->
            val channel = channelOf(client, request) ?: return@on error("404", "Unknown channel")
            val message = channel.messages.firstOrNull { it.id == request["messageId"] } ?: return@on error("404", "Unknown message")
            channel.lastRead[client.user] = message
            pushTo(channel.participants, "channel:message:updated_last_read", remote(channel))
            ok(remote(channel))
        }
        on("channel:user:is_typing") { client, request ->
            val channel = channelOf(client, request) ?: return@on error("404", "Unknown channel")
            pushTo(channel.participants - client.user, "channel:user:is_typing", mapOf("userId" to client.user, "channelId" to channel.id))
            ok(emptyMap<String, Any>())
        }
        on("user:socket:subscription") { client, request ->
            val targets = (request["targets"] as? List<*>).orEmpty().map { it.toString() }
            if (request["entity"] != "user") return@on ok(emptyList<Any>())
            val subscribed = presenceSubscriptions.computeIfAbsent(client) { ConcurrentHashMap.newKeySet() }
            if (request["type"] == "sub") subscribed += targets else subscribed -= targets.toSet()
            ok(if (request["type"] == "sub") targets.map(::presence) else emptyList<Any>())
        }
    }

    /**
     * Checks the `token` header of a chat socket at its engine.io handshake (the chat client sends
     * no auth keys). The connection is always let through, so that the verdict reaches the client
     * in [onConnect]; a refused socket is kept as the user "".
     */
    fun authenticate(client: SocketIOClient) {
        val token = client.handshakeData.httpHeaders.get("token")
        val issued = synchronized(lock) { token?.let { tokens[it] } }
        val refusal = when {
            token == null -> "003" to "The token is missing"
            issued == null -> "004" to "The token can't be decoded"
            issued.expiresAt.isBefore(Instant.now()) -> "002" to "The token has expired"
            else -> null
        }
        client.set(StandInServer.USER, if (refusal == null) issued!!.userId else "")
        refusal?.let { client.set(REFUSAL, mapOf("shortDescription" to it.second, "code" to it.first, "message" to it.second)) }
    }

    /** Tells the connected chat socket whether its token was accepted: `chat:auth:succeeded` or `chat:auth:failed`. */
    fun onConnect(client: SocketIOClient) {
        client.get<Map<String, String>>(REFUSAL)?.let { return client.sendEvent("chat:auth:failed", mapOf("error" to it)) }
        val user = client.user
        val firstSocket = sockets.computeIfAbsent(user) { ConcurrentHashMap.newKeySet() }.let { it.add(client) && it.size == 1 }
        client.sendEvent("chat:auth:succeeded", synchronized(lock) { loggedUser(user) })
        if (firstSocket) notifyPresence(user)
    }

    fun onDisconnect(client: SocketIOClient) {
        presenceSubscriptions.remove(client)
        val user = client.get<String>(StandInServer.USER) ?: return
        val sockets = sockets[user] ?: return
        if (sockets.remove(client) && sockets.isEmpty()) {
            synchronized(lock) { lastAccess[user] = now() }
            notifyPresence(user)
        }
    }

    /** The channels [user] takes part in and has not removed. */
    fun channelsOf(user: String): List<Channel> = synchronized(lock) { visibleChannels(user) }

    private val SocketIOClient.user: String get() = get(StandInServer.USER)

    /**
     * Answers [event] from sockets of [service] that authenticated as a user; the reply goes back as
     * the acknowledgement.
     */
    private fun on(event: String, service: String = "chat", reply: (SocketIOClient, Map<*, *>) -> Map<String, Any?>) {
        namespace.addEventListener(event, Any::class.java) { client: SocketIOClient, data: Any?, ack: AckRequest ->
            if (serviceOf(client) != service || client.get<String>(StandInServer.USER).isNullOrEmpty()) return@addEventListener
            val answer = synchronized(lock) { reply(client, data as? Map<*, *> ?: emptyMap<Any, Any>()) }
            if (ack.isAckRequested) ack.sendAckData(answer)
        }
    }

    private fun ok(data: Any?) = mapOf("status" to 200, "data" to data)

    private fun error(code: String, message: String) =
        mapOf("status" to 400, "data" to null, "error" to mapOf("shortDescription" to message, "code" to code, "message" to message))

    private fun channelOf(client: SocketIOClient, request: Map<*, *>) =
        channels[request["channelId"]]?.takeIf { client.user in it.participants }

    private fun visibleChannels(user: String) = channels.values.filter { user in it.participants && user !in it.removedAt }

    private fun pushTo(users: Collection<String>, event: String, data: Any) =
        users.flatMap { sockets[it].orEmpty() }.forEach { it.sendEvent(event, data) }

    private fun notifyPresence(user: String) {
        val event = synchronized(lock) { presence(user) }
        presenceSubscriptions.filterValues { user in it }.keys.forEach { it.sendEvent("chat:user:presence", event) }
    }

    private fun presence(user: String) = mapOf(
        "userId" to user,
        "presence" to if (sockets[user].isNullOrEmpty()) "offline" else "online",
        "lastAccess" to lastAccess[user]?.let(::format),
    )

    private fun loggedUser(user: String) = mapOf(
        "userId" to user, "companyId" to settings.appId, "createdAt" to format(Instant.EPOCH),
        "lastAccess" to lastAccess[user]?.let(::format),
        "channels" to visibleChannels(user).map { it.id }, "active" to true,
    )

    private fun remote(channel: Channel) = mapOf(
        "channelId" to channel.id, "companyId" to settings.appId, "friendlyName" to channel.name,
        "participants" to channel.participants,
        "lastRemoteMessage" to channel.messages.lastOrNull()?.let(::remote),
        "lastReadUserMessage" to channel.lastRead.map { (user, message) ->
            mapOf("userId" to user, "message" to mapOf("id" to message.id, "createdAt" to format(message.createdAt)))
        },
        "createdAt" to format(channel.createdAt), "updatedAt" to format(channel.updatedAt),
        "otoUniqueName" to channel.otoKey, "roomAlias" to channel.roomAlias,
    )

    private fun remote(message: Message) = mapOf(
        "messageId" to message.id, "channelId" to message.channelId, "senderId" to message.senderId,
        "messageBody" to message.body, "createdAt" to format(message.createdAt), "attributes" to message.attributes,
    )

    /** Server times strictly increase, so that every message and change has a time of its own. */
    private fun now(): Instant {
        val millis = Instant.ofEpochMilli(Instant.now().toEpochMilli())
        lastTime = if (millis > lastTime) millis else lastTime.plusMillis(1)
        return lastTime
    }

    private fun parse(time: String?): Instant = time?.let { Instant.from(ISO.parse(it)) } ?: Instant.EPOCH

    private fun format(time: Instant): String = ISO.format(time)

    private fun secret(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    companion object {
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        private const val PAGE_SIZE = 50

        /** Client store key: why the chat socket's token was refused. */
        private const val REFUSAL = "chat-refusal"
    }
}

// Stand-in communication server (not part of the SDK): user profiles on the dial socket. A user
// reads another's profile (user:get), follows or stops following users (users:sub/unsub) and
// updates its own display name and avatar (user:update); every dial socket following that user,
// and the user's own, then gets the user:update event.
package com.calmevo.stubs.server

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIONamespace
import com.corundumstudio.socketio.protocol.JacksonJsonSupport
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.ConcurrentHashMap

class Profiles(private val directory: Directory, private val dial: DialSocket) {

    class Profile(var displayName: String? = null, var avatar: String? = null)

    private val profiles = ConcurrentHashMap<String, Profile>()

    /** The users each dial socket follows. */
    private val following = ConcurrentHashMap<SocketIOClient, MutableSet<String>>()

    fun register(namespace: SocketIONamespace) {
        namespace.addEventListener("user:get", Map::class.java) { _, request, ack ->
            val user = directory.user(request["user"] as? String)
            if (user == null) ack.reply(error = mapOf("code" to "user_not_found", "message" to "Unknown user"))
            else ack.reply(data = describe(user))
        }
        namespace.addEventListener("users:sub", Map::class.java) { client, request, ack ->
            following.computeIfAbsent(client) { ConcurrentHashMap.newKeySet() } += users(request)
            ack.reply(data = null)
        }
        namespace.addEventListener("users:unsub", Map::class.java) { client, request, ack ->
            following[client]?.removeAll(users(request).toSet())
            ack.reply(data = null)
        }
        namespace.addEventListener("user:update", Map::class.java) { client, request, ack ->
            val user = directory.user(client.get<String>(StandInServer.USER))!!
            profiles.computeIfAbsent(user.id) { Profile() }.apply {
                displayName = request["displayName"] as? String ?: displayName
                avatar = request["avatar"] as? String ?: avatar
            }
            ack.reply(data = true)
            val followers = following.filterValues { user.id in it }.keys + dial.sockets[user.id].orEmpty()
            followers.forEach { it.sendEvent("user:update", describe(user)) }
        }
        namespace.addDisconnectListener { following.remove(it) }
    }

    /** CallClientUser: {userAlias, allowCamera, displayName, avatar}. */
    private fun describe(user: Directory.User) = profiles[user.id].let {
        mapOf("userAlias" to user.id, "allowCamera" to user.allowCamera, "displayName" to it?.displayName, "avatar" to it?.avatar)
    }

    private fun users(request: Map<*, *>) = (request["users"] as List<*>).map { it.toString() }

    private fun AckRequest.reply(data: Any? = null, error: Any? = null) =
        sendAckData(mapOf("status" to if (error == null) 200 else 400, "data" to data, "error" to error))
}

/** netty-socketio's JSON, but writing null fields as null instead of leaving them out, as the SDK's models require them. */
class KeepNullsJson : JacksonJsonSupport() {
    override fun init(objectMapper: ObjectMapper) {
        super.init(objectMapper)
        objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS)
    }
}

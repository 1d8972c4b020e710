// Stand-in communication server (not part of the SDK): the dial ("switchboard") socket. It
// authenticates each connection from its auth keys (access token or access link, terms consent)
// and greets it with the user and company details.
package com.calmevo.stubs.server

import com.corundumstudio.socketio.AuthTokenResult
import com.corundumstudio.socketio.SocketIOClient
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class DialSocket(private val directory: Directory) {

    /** The dial sockets connected for each user id. */
    val sockets = ConcurrentHashMap<String, MutableSet<SocketIOClient>>()

    /** Greets an authenticated connection with its user and company details. */
    fun onConnect(client: SocketIOClient) {
        val user = directory.user(client.get<String>(StandInServer.USER))!!
        sockets.computeIfAbsent(user.id) { ConcurrentHashMap.newKeySet() } += client
        client.sendEvent(
            "switchboard:connected",
            mapOf(
                "user" to mapOf("userAlias" to user.id, "allowCamera" to user.allowCamera),
                "company" to directory.company,
            )
        )
    }

    fun onDisconnect(client: SocketIOClient) {
        client.get<String>(StandInServer.USER)?.let { sockets[it]?.remove(client) }
    }

    /** Checks the auth keys the client sent with its connection, and remembers whose socket it is. */
    fun authenticate(auth: Any?, client: SocketIOClient): AuthTokenResult {
        val keys = auth as? Map<*, *> ?: emptyMap<Any, Any>()
        fun key(name: String) = keys[name] as? String
        val token = key("access-token")
        val link = key("access-link")
        if (key("app-id") == null || key("sdk-name") == null || key("sdk-version") == null || token == null && link == null)
            return refuse("authentication_error_invalid_headers", "app-id, sdk-name, sdk-version and an access token or link are required")
        if (key("app-id") != directory.appId) return refuse("app_id_invalid", "Unknown app id")
        val userId = if (token != null) {
            val issued = directory.token(token) ?: return refuse("access_token_invalid", "Unknown access token")
            if (issued.expiresAt.isBefore(Instant.now())) return refuse("access_token_expired", "Access token expired")
            if (issued.userId != key("user-id")) return refuse("access_token_invalid_user", "Access token issued to another user")
            issued.userId
        } else {
            directory.accessLinkUser(link!!) ?: return refuse("access_token_invalid", "Unknown access link")
        }
        val user = directory.user(userId)!!
        if (!directory.agreeTerms(user, key("terms")?.split(";").orEmpty()))
            return refuse("terms_required", "The terms must be agreed to", Directory.TERMS)
        client.set(StandInServer.USER, user.id)
        return AuthTokenResult.AuthTokenResultSuccess
    }

    /** Refuses the connection; the client gets `connect_error` with `{message, data{code, message, terms}}`. */
    private fun refuse(code: String, message: String, terms: Any? = null) =
        AuthTokenResult(false, mapOf("message" to message, "data" to mapOf("code" to code, "message" to message, "terms" to terms)))
}

// Stand-in communication server (not part of the SDK): the requests an authenticated dial socket
// sends, each acknowledged as the SDK reads it: {status, data, error{code, message}}.
package com.calmevo.stubs.server

import com.corundumstudio.socketio.SocketIONamespace

class DialEvents(private val directory: Directory) {

    fun register(namespace: SocketIONamespace) {
        // A fresh access token for the connected user replaces the one the socket authenticated with.
        namespace.addEventListener("switchboard:access_token:update", Map::class.java) { client, request, ack ->
            val token = directory.token(request["accessToken"] as? String ?: "")
            if (token == null || token.userId != client.get<String>(StandInServer.USER)) {
                ack.sendAckData(reply(error = mapOf("code" to "access_token_invalid", "message" to "Unknown access token")))
            } else {
                client.set(TOKEN, token.value)
                ack.sendAckData(reply(data = true))
            }
        }
    }

    private fun reply(data: Any? = null, error: Any? = null) =
        mapOf("status" to if (error == null) 200 else 400, "data" to data, "error" to error)

    companion object {
        /** Client store key: the access token the socket last sent. */
        const val TOKEN = "token"
    }
}

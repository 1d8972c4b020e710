package com.calmevo.video.conversation

import com.calmevo.stubs.server.StandInServer
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_networking.configuration.Environment
import com.calmevo.video_networking.configuration.Region
import com.calmevo.video_utils.logging.PriorityLogger
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The stand-in server for the chat tests, and what a test needs of it: a chat token for a user,
 * fetched with the dial socket's `chat:token:create` event as the communication client sends it
 * (the communication client itself is not wired here yet), and a configuration whose endpoint is
 * the stand-in.
 */
object ChatStandIn {

    val server by lazy {
        StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, requireTerms = false)).also { it.start() }
    }

    val configuration = object : Configuration {
        override val appId = "demo-app"
        override val environment = Environment.Sandbox
        override val region = Region.Europe
        override val httpStack = OkHttpClient()
        override val logger: PriorityLogger? = null
        override fun endpoint() = server.baseUrl
    }

    /** Connects a dial socket for [userId] and asks it for a chat token. */
    fun chatToken(userId: String): String {
        val options = IO.Options().apply {
            transports = arrayOf("websocket")
            path = "/sdk/socket"
            reconnection = false
            forceNew = true
            auth = mapOf(
                "app-id" to "demo-app", "sdk-name" to "calmevo-video", "sdk-version" to "1.0.0",
                "user-id" to userId, "access-token" to server.directory.issueToken(userId).value,
            )
        }
        val socket = IO.socket(server.baseUrl, options)
        val reply = LinkedBlockingQueue<JSONObject>()
        socket.on("switchboard:connected") {
            socket.emit("chat:token:create", JSONObject(), Ack { args -> reply.put(args[0] as JSONObject) })
        }
        socket.connect()
        try {
            return reply.poll(10, TimeUnit.SECONDS)!!.getJSONObject("data").getString("accessToken")
        } finally {
            socket.close()
        }
    }
}

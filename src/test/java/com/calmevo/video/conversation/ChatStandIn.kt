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

    /** Enough users for each test to have its own. */
    private val USERS = listOf("alice", "bob", "carol", "dave", "erin", "frank", "grace", "heidi", "ivan", "judy",
        "mallory", "niaj", "olivia", "peggy", "rupert", "sybil", "trent", "victor", "walter", "xena", "yann", "zoe",
        "amy", "ben", "chloe", "dan", "eve", "fay", "gus", "hal", "dana", "erik", "finn", "gina", "hugo", "iris", "jack",
        "kate", "liam", "mia", "noah")

    val server by lazy {
        StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, users = USERS, requireTerms = false)).also { it.start() }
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

    /**
     * A second chat user, spoken for by a plain Socket.IO client on the chat socket (the SDK's chat
     * database is one per process, so one SDK user runs per test).
     */
    class Peer(val userId: String) {
        private val socket: Socket
        val events = LinkedBlockingQueue<Pair<String, JSONObject>>()

        init {
            val options = IO.Options().apply {
                transports = arrayOf("websocket")
                path = "/chat"
                reconnection = false
                forceNew = true
                extraHeaders = mapOf("token" to listOf(chatToken(userId)))
            }
            socket = IO.socket(server.baseUrl, options)
            for (event in listOf("chat:auth:succeeded", "channel:message:added", "channel:user:is_typing", "channel:message:updated_last_read", "chat:user:presence", "user:channel:removed"))
                socket.on(event) { args -> events.put(event to (args[0] as? JSONObject ?: JSONObject().put("value", args[0]))) }
            socket.connect()
            next("chat:auth:succeeded")
        }

        /** Sends [event] with [data] and returns the reply's data. */
        fun request(event: String, data: JSONObject): Any? {
            val reply = LinkedBlockingQueue<JSONObject>()
            socket.emit(event, data, Ack { args -> reply.put(args[0] as JSONObject) })
            return reply.poll(10, TimeUnit.SECONDS)!!.opt("data")
        }

        /** The next pushed [event], skipping others. */
        fun next(event: String): JSONObject {
            while (true) {
                val (name, data) = events.poll(15, TimeUnit.SECONDS) ?: throw AssertionError("no $event for $userId")
                if (name == event) return data
            }
        }

        /** Opens (or finds) the one-to-one chat with [userId] and returns its channel id. */
        fun openChatWith(userId: String) = (request("channel:oto:add", JSONObject().put("participant", userId)) as JSONObject).getString("channelId")

        fun send(channelId: String, text: String) =
            request("channel:message:add", JSONObject().put("channelId", channelId).put("messageBody", text).put("attributes", "{}"))

        fun close() = socket.close()
    }
}

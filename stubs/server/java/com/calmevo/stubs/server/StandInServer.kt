// Stand-in for the servers the SDK and the demo app talk to (not part of the SDK): the
// communication server (dial socket, HTTP), the demo backend, and later the chat and media-room
// servers, all on one port of 127.0.0.1. Start it with main() below (see the README).
package com.calmevo.stubs.server

import com.corundumstudio.socketio.AuthTokenResult
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.namespace.Namespace
import io.netty.channel.ChannelPipeline

class StandInServer(val settings: Settings) {

    data class Settings(
        val port: Int = 8080,
        val appId: String = "demo-app",
        val apiKey: String = "demo-key",
        val users: List<String> = listOf("alice", "bob", "carol"),
        val companyName: String = "Demo company",
        val tokenLifetimeSeconds: Long = 3600,
        val requireTerms: Boolean = true,
        val cameraRestricted: List<String> = emptyList(),
    )

    val baseUrl = "http://$HOST:${settings.port}"

    val directory = Directory(settings)

    private val io = SocketIOServer(Configuration().apply {
        hostname = HOST
        port = settings.port
        context = HttpFront.SOCKET_IO_PATH.removeSuffix("/")
        jsonSupport = KeepNullsJson()
        maxHttpContentLength = FileShare.MAX_REQUEST_BYTES
    })

    /** The main namespace "/" (named "" in netty-socketio): the dial socket's. */
    private val main = io.getNamespace(Namespace.DEFAULT_NAME)

    val dial = DialSocket(directory)

    /** The media rooms, on their own namespace at netty-socketio's engine.io path. */
    val rooms = MediaRooms(io, baseUrl)

    val calls = Calls(dial, rooms) { baseUrl }

    val files = FileShare(calls) { baseUrl }

    val whiteboards = Whiteboards(calls)

    private val front = HttpFront(DemoBackend(directory) { baseUrl }.routes + calls.routes + files.routes + whiteboards.routes)

    val chat = ChatServer(directory, settings, main) { service(it) }

    val dialEvents = DialEvents(directory).also { it.register(main) }

    val profiles = Profiles(directory, dial)

    val admin = CallAdmin(calls, rooms).also { it.register(main) }

    init {
        calls.registerDialEvents(main)
        calls.registerCallEvents(main)
        whiteboards.register(main)
        profiles.register(main)
    }

    init {
        io.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun addSocketioHandlers(pipeline: ChannelPipeline) {
                super.addSocketioHandlers(pipeline)
                pipeline.addAfter(SocketIOChannelInitializer.HTTP_ENCODER, "standInFront", front)
            }
        })
        main.addAuthTokenListener { auth, client ->
            when (service(client)) {
                "dial" -> dial.authenticate(auth, client)
                "call" -> calls.authenticate(client)
                else -> AuthTokenResult(false, mapOf("message" to "No service at this path"))
            }
        }
        // netty-socketio opens the main namespace at the engine.io handshake, before the client's
        // auth keys arrive. Leaving the namespace's room there makes the connect that follows a
        // good auth count, so the service greets its client after the CONNECT reply.
        main.addConnectListener { client ->
            if (client.get<String>(USER) == null) {
                if (service(client) == "chat") chat.authenticate(client)
                client.leaveRoom(main.name)
            } else when (service(client)) {
                "dial" -> dial.onConnect(client)
                "call" -> calls.onConnect(client)
                "chat" -> chat.onConnect(client)
            }
        }
        main.addDisconnectListener { client ->
            when (service(client)) {
                "dial" -> dial.onDisconnect(client)
                "call" -> calls.onDisconnect(client)
                "chat" -> chat.onDisconnect(client)
            }
        }
    }

    private fun service(client: SocketIOClient) = client.handshakeData.getSingleUrlParam(HttpFront.SERVICE)

    fun start() = io.start()

    fun stop() = io.stop()

    companion object {
        const val HOST = "127.0.0.1"

        /** Client store key: the user id a socket authenticated as. */
        const val USER = "user"
    }
}

/** Arguments are `name=value` pairs: port, app-id, api-key, users (comma separated), company. */
fun main(args: Array<String>) {
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val defaults = StandInServer.Settings()
    val server = StandInServer(
        StandInServer.Settings(
            port = options["port"]?.toInt() ?: defaults.port,
            appId = options["app-id"] ?: defaults.appId,
            apiKey = options["api-key"] ?: defaults.apiKey,
            users = options["users"]?.split(",") ?: defaults.users,
            companyName = options["company"] ?: defaults.companyName,
        )
    )
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Stand-in server on ${server.baseUrl}: ${server.settings}")
    Thread.currentThread().join()
}

package com.calmevo.stubs.server

import com.calmevo.app_utilities.networking.models.CalmevoVideoUsers
import com.privator.communication_center.networking.dial_channel.DialChannelCancellation
import com.privator.communication_center.networking.dial_channel.DialChannelTermsException
import com.privator.communication_center.networking.dial_channel.DialChannelTimeout
import com.privator.communication_center.networking.models.CallClientCompanyDetails
import com.privator.communication_center.networking.models.CallClientConnectedUser
import com.privator.communication_center.networking.models.ConnectionError
import com.privator.communication_center.networking.toDialError
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The stand-in's demo backend and dial-socket authentication, spoken to as the SDK speaks. */
class StandInServerTest {

    private val sockets = mutableListOf<Socket>()
    private val json = Json { ignoreUnknownKeys = true }

    @After
    fun close() = sockets.forEach { it.close() }

    @Test
    fun demoBackendListsUsersForTheApiKeyOnly() {
        val users = json.decodeFromString(CalmevoVideoUsers.serializer(), http("GET", "/demo/users").body())
        // The default directory lists alice, bob and carol in this order.
        assertEquals(listOf("alice", "bob", "carol"), users.users.map { it.id })
        // Any other api key gets 401, and an unknown user's token request gets 404.
        assertEquals(401, http("GET", "/demo/users", apiKey = "wrong").statusCode())
        assertEquals(404, http("POST", "/demo/users/nobody/token").statusCode())
    }

    @Test
    fun dialSocketAcceptsAnIssuedTokenOnceTheTermsAreAgreed() {
        val auth = sdkAuth("alice", "access-token" to issue("alice", "token").getString("accessToken"))

        val (refused, error) = connect(auth)
        assertEquals("connect_error", refused)
        val termsError = json.decodeFromString(ConnectionError.serializer(), error.toString()).data.toDialError()
        assertTrue(termsError is DialChannelTermsException)
        assertEquals("Agree", (termsError as DialChannelTermsException).terms.user_data_treatment_consent!!.agree)

        // The same map is reused with the consent added, so the second attempt sends the same
        // issued token.
        auth["terms"] = "user_data_treatment_consent"
        val (event, connected) = connect(auth)
        assertEquals("switchboard:connected", event)
        val user = json.decodeFromString(CallClientConnectedUser.serializer(), connected.getJSONObject("user").toString())
        assertEquals("alice", user.userAlias)
        val company = json.decodeFromString(CallClientCompanyDetails.serializer(), connected.getJSONObject("company").toString())
        assertEquals("demo-app", company.alias)
        // The refused first attempt left no socket on record for alice, so exactly one is held for
        // her.
        assertEquals(1, server.dial.sockets["alice"]!!.size)
    }

    @Test
    fun dialSocketRefusesAWrongTokenAndAnotherUsersToken() {
        val wrong = connect(sdkAuth("alice", "access-token" to "wrong", "terms" to "user_data_treatment_consent"))
        assertTrue(dialError(wrong) is DialChannelCancellation)
        val bobs = issue("bob", "token").getString("accessToken")
        val stolen = connect(sdkAuth("alice", "access-token" to bobs, "terms" to "user_data_treatment_consent"))
        // Bob's valid token sent as alice maps to a timeout error, not to the cancellation a wrong
        // token gives.
        assertTrue(dialError(stolen) is DialChannelTimeout)
    }

    @Test
    fun dialSocketAcceptsAnAccessLinkAsItsUser() {
        val link = issue("bob", "access-link").getString("accessLink")
        val auth = sdkAuth(null, "access-link" to link, "terms" to "user_data_treatment_consent")
        val (event, connected) = connect(auth)
        assertEquals("switchboard:connected", event)
        assertEquals("bob", connected.getJSONObject("user").getString("userAlias"))
    }

    private fun dialError(reply: Pair<String, JSONObject>) =
        json.decodeFromString(ConnectionError.serializer(), reply.second.toString()).data.toDialError()

    /**
     * The backend's answer body is parsed as JSON; a non-JSON body makes JSONObject throw.
     */
    private fun issue(user: String, what: String) = JSONObject(http("POST", "/demo/users/$user/$what").body())

    private fun http(method: String, path: String, apiKey: String = "demo-key"): HttpResponse<String> =
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(server.baseUrl + path)).header("api-key", apiKey)
                .method(method, HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString()
        )

    /** The auth keys BaseSocketChannel and DialChannel send. */
    private fun sdkAuth(userId: String?, vararg credentials: Pair<String, String>) = mutableMapOf(
        "User-Agent" to "test", "locale" to "en", "client" to "android",
        "sdk-name" to "calmevo-video", "sdk-version" to "1.0.0", "app-id" to "demo-app",
    ).apply {
        // The user-id key is added only when a user is given; the credentials follow it.
        userId?.let { put("user-id", it) }
        putAll(credentials)
    }

    /** Connects a dial socket as DialChannel does and returns its first reply: refused or greeted. */
    private fun connect(auth: Map<String, String>): Pair<String, JSONObject> {
        val options = IO.Options().apply {
            transports = arrayOf("websocket", "polling")
            path = "/sdk/socket"
            query = "api-version=2.1.0"
            // With reconnection off and a new connection forced, each call gets its own socket and
            // a refused attempt is not retried.
            reconnection = false
            forceNew = true
            this.auth = auth
        }
        val replies = LinkedBlockingQueue<Pair<String, JSONObject>>()
        val socket = IO.socket(server.baseUrl, options)
        sockets += socket
        for (event in listOf("connect_error", "switchboard:connected"))
            // Both listeners are set before connecting, so whichever reply comes first is queued
            // and returned.
            socket.on(event) { args -> replies.put(event to args[0] as JSONObject) }
        socket.connect()
        // poll gives null after ten seconds without a reply, and the !! then fails the test.
        return replies.poll(10, TimeUnit.SECONDS)!!
    }

    companion object {
        // One server for the class: stopping one takes netty a few seconds.
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }))

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

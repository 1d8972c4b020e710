package com.calmevo.video

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.calmevo.stubs.server.Calls
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.Conference
import com.calmevo.video.conference.Effect
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Inputs
import com.calmevo.video.conference.internal.BaseCallParticipant
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.configuration.Environment
import com.calmevo.video.configuration.Region
import com.calmevo.video_core_av.PushedFrames
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.Collections

/** In-call events between two users against the stand-in: recording and effects (J16), upgrade, pointer, snapshot, mute, identity, rating (J17). */
@RunWith(RobolectricTestRunner::class)
class CallEventsTest {

    private val collaborations = mutableListOf<Collaboration>()
    private val sockets = mutableListOf<Socket>()
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun close() {
        scope.cancel()
        sockets.forEach { it.close() }
        collaborations.forEach { it.disconnect(true) }
    }

    @Test
    fun recordingFollowsTheServer() {
        val (alice, bob) = inACall { recordingType = Call.Recording.automatic() }
        assertEquals(Call.Recording.Type.OnConnect, bob.recording.value.type)
        waitFor { alice.recording.value.state.value.takeIf { it == Call.Recording.State.Started } }
        server.admin.record(alice.alias(), started = false)
        waitFor { bob.recording.value.state.value.takeIf { it == Call.Recording.State.Stopped } }
        server.admin.record(alice.alias(), started = true)
        waitFor { bob.recording.value.state.value.takeIf { it == Call.Recording.State.Started } }
    }

    @Test
    fun aVideoCallOffersTheCompanysEffects() {
        val (alice, _) = inACall { preferredType = Call.PreferredType.audioVideo() }
        val blur = waitFor { alice.effects.available.value.singleOrNull() } as Effect.Video.Background.Blur
        assertEquals(0.75f, blur.factor)
        assertEquals(Effect.Video.None, alice.effects.preselected.value)
    }

    @Test
    fun myVideoUpgradesAnAudioUpgradableCall() {
        val (alice, _) = inACall { preferredType = Call.PreferredType.audioUpgradable() }
        assertEquals(emptySet<String>(), server.calls.rooms.getValue(alice.alias()).upgraded)
        alice.participants.value.me!!.addStream("main").video.value = Input.Video.My.create(frameProvider = PushedFrames())
        waitFor { server.calls.rooms.getValue(alice.alias()).upgraded.takeIf { it == setOf("alice") } }
    }

    @Test
    fun theServerVerifiesAParticipantsIdentity() {
        val (alice, bob) = inACall()
        val bobSeenByAlice = alice.participants.value.others.single() as BaseCallParticipant
        server.admin.verify(alice.alias(), "bob", verified = true)
        waitFor { bobSeenByAlice.isVerified.value.takeIf { it } }
        assertEquals(false, (bob.participants.value.others.single() as BaseCallParticipant).isVerified.value)
    }

    @Test
    fun myFeedbackRatesTheEndedCall() {
        val (alice, bob) = inACall()
        bob.end()
        waitFor { alice.state.value.takeIf { it is Call.State.Disconnected.Ended } }
        val me = alice.participants.value.me as CallParticipant.Me
        me.feedback.value = CallParticipant.Me.Feedback(4, "Clear sound")
        val rating = waitFor { synchronized(server.calls.ratings) { server.calls.ratings.firstOrNull { it["message"] == "Clear sound" } } }
        assertEquals(4, rating["rating"])
        assertEquals(server.calls.rooms.getValue(alice.alias()).sessionAlias, rating["sessionAlias"])
    }

    /** The stand-in's id of the call. */
    private fun Call.alias(): String = waitFor { serverId.replayCache.firstOrNull() }

    /**
     * Alice opens a stream of a custom video (and [audio]) and waits until the call's media room has
     * it; gives the video and the room's id of the stream.
     */
    private fun publish(call: Call, frames: PushedFrames = PushedFrames(), audio: Input.Audio? = null): Pair<Input.Video.My, String> {
        val video = Input.Video.My.create(frameProvider = frames)
        call.participants.value.me!!.addStream("main").apply {
            this.video.value = video
            this.audio.value = audio
            open()
        }
        val streamId = waitFor { server.rooms.rooms[call.alias()]?.streams?.keys?.firstOrNull() }
        return video to streamId
    }

    /** Another call socket of [user] in the call [alias], as a second client of theirs (a web page) opens it. */
    private fun callSocket(alias: String, user: String): Socket {
        val options = IO.Options().apply {
            transports = arrayOf("websocket")
            path = Calls.CALL_PATH
            query = "token=" + server.calls.rooms.getValue(alias).jwts.getValue(user)
            reconnection = false
            forceNew = true
        }
        val socket = IO.socket(server.baseUrl, options).also { sockets += it }
        val greeted = Collections.synchronizedList(mutableListOf<Any>())
        socket.on("tokenReceived") { greeted.add(true) }
        socket.connect()
        waitFor { greeted.firstOrNull() }
        return socket
    }

    /** Alice calls Bob with [options] and Bob answers; both calls connected. */
    private fun inACall(options: Conference.CreationOptions.() -> Unit = {}): Pair<Call, Call> {
        val alice = connected("alice")
        val bob = connected("bob")
        val incoming = Collections.synchronizedList(mutableListOf<Call>())
        bob.conference.call.onEach { incoming += it }.launchIn(scope)
        val outgoing = alice.conference.create(listOf("bob"), options).getOrThrow()
        outgoing.connect()
        val ringing = waitFor { incoming.firstOrNull() }
        ringing.connect()
        waitFor { outgoing.state.value.takeIf { it == Call.State.Connected } }
        waitFor { ringing.state.value.takeIf { it == Call.State.Connected } }
        return outgoing to ringing
    }

    private fun connected(userId: String): Collaboration {
        val collaboration = Collaboration.create(configuration).also { collaborations += it }
        val user = collaboration.connect(userId) { Result.success(server.directory.issueToken(userId).value) }
        waitFor { user.takeIf { it.isCompleted } }
        waitFor { collaboration.state.value.takeIf { it == State.Connected } }
        return collaboration
    }

    /** Runs the main looper until [value] gives something, for at most 20 s. */
    private fun <T> waitFor(value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    companion object {
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, requireTerms = false))

        private val configuration = Configuration(
            appId = "demo-app",
            environment = Environment.Production,
            region = Region.Europe,
            httpStack = OkHttpClient.Builder().addInterceptor { chain ->
                val url = chain.request().url.newBuilder().scheme("http").host(StandInServer.HOST).port(server.settings.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }.build(),
        )

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

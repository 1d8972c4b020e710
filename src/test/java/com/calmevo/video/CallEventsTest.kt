package com.calmevo.video

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.calmevo.stubs.server.Calls
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.Conference
import com.calmevo.video.conference.Effect
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Inputs
import com.calmevo.video.conference.internal.BaseCallParticipant
import com.calmevo.video_core_av.PushedFrames
import com.calmevo.video_sdk.StandInClients
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/** In-call events between two users against the stand-in: recording and effects (J16), upgrade, pointer, snapshot, mute, identity, rating (J17). */
class CallEventsTest : InCallTest() {

    private val sockets = mutableListOf<Socket>()

    @After
    fun closeSockets() = sockets.forEach { it.close() }

    @Test
    fun recordingFollowsTheServer() {
        val (alice, bob) = inACall(options = { recordingType = Call.Recording.automatic() })
        // Automatic recording is seen by bob as starting on connect.
        assertEquals(Call.Recording.Type.OnConnect, bob.recording.value.type)
        waitFor { alice.recording.value.state.value.takeIf { it == Call.Recording.State.Started } }
        // Each admin toggle is followed on bob's side, showing that the recording state tracks the
        // server rather than the call options.
        server.admin.record(alice.alias(), started = false)
        waitFor { bob.recording.value.state.value.takeIf { it == Call.Recording.State.Stopped } }
        server.admin.record(alice.alias(), started = true)
        waitFor { bob.recording.value.state.value.takeIf { it == Call.Recording.State.Started } }
    }

    @Test
    fun aRecordingThatFailsStopsWithTheServersReason() {
        val (alice, _) = withAPlainClient { recordingType = Call.Recording.automatic() }
        publish(alice)
        // The failure's message, not its code, ends up in the Server error that stops the
        // recording.
        server.admin.failRecording(alice.alias(), "recording_failed", "Disk full")
        assertEquals(Call.Recording.State.Stopped.Error.Server("Disk full"), waitFor { alice.recording.value.state.value.takeIf { it is Call.Recording.State.Stopped.Error } })
    }

    @Test
    fun aVideoCallOffersTheCompanysEffects() {
        val beach = Effect.Video.Background.Image("beach", Uri.parse("https://images.example/beach.jpg"))
        // The directory offers one image effect, beach, and preselects it by id.
        server.directory.visualEffects = mapOf("preselectedEffect" to "beach", "effects" to listOf(mapOf("id" to "beach", "image" to beach.image.toString())))
        val (alice, _) = inACall(options = { preferredType = Call.PreferredType.audioVideo() })
        val effects = waitFor { alice.effects.available.value.takeIf { it.isNotEmpty() } }
        // The available list starts with a blur, with a factor of 0.75, ahead of the company's
        // effects, and ends with beach.
        assertEquals(0.75f, (effects.first() as Effect.Video.Background.Blur).factor)
        assertEquals(beach, effects.last())
        assertEquals(beach, alice.effects.preselected.value)
    }

    @Test
    fun myVideoUpgradesAnAudioUpgradableCall() {
        val (alice, _) = inACall(options = { preferredType = Call.PreferredType.audioUpgradable() })
        // The room starts with no upgraded users.
        assertEquals(emptySet<String>(), server.calls.rooms.getValue(alice.alias()).upgraded)
        alice.participants.value.me!!.addStream("main").video.value = Input.Video.My.create(frameProvider = PushedFrames())
        waitFor { server.calls.rooms.getValue(alice.alias()).upgraded.takeIf { it == setOf("alice") } }
    }

    @Test
    fun aCallAfterAnUpgradableOneIsStillBound() {
        val alice = connected("alice")
        val bob = connected("bob")
        // Both calls run between the same two connected clients: the first is audio-upgradable and
        // is ended before the second, plain call is made.
        val (first, _) = inACall(alice, bob) { preferredType = Call.PreferredType.audioUpgradable() }
        first.end()
        waitFor { first.state.value.takeIf { it is Call.State.Disconnected.Ended } }
        val (second, _) = inACall(alice, bob)
        // Both users show up in the second room's statuses, so the second call reaches them after
        // the upgradable one has ended.
        assertEquals(setOf("alice", "bob"), server.calls.rooms.getValue(second.alias()).statuses.keys)
    }

    @Test
    fun aPointerOnMyStreamReachesItsVideo() {
        val (alice, bob) = withAPlainClient()
        val (video, streamId) = publish(alice)
        // A synchronized list, since the collector runs on the scope's threads while the test
        // reads it.
        val events = Collections.synchronizedList(mutableListOf<Any>())
        video.events.onEach { events += it }.launchIn(scope)
        // The pointer sits 16 of 64 pixels across and 36 of 48 down the video bob sees.
        bob.emit("stream:cursor:move", JSONObject(mapOf(
            "relativeX" to 16, "relativeY" to 36, "videoWidth" to 64, "videoHeight" to 48, "streamId" to streamId, "userAlias" to "bob",
        )))
        val pointer = waitFor { events.firstOrNull() } as Input.Video.Event.Pointer
        assertEquals("bob", pointer.producer.userId)
        // The position is in percent: 16 / 64 = 25 and 36 / 48 = 75.
        assertEquals(Input.Video.Event.Pointer.Position(25f, 75f), pointer.position)
        assertEquals(Input.Video.Event.Pointer.Action.Move, pointer.action)
    }

    @Test
    fun aSnapshotOfMyStreamIsUploadedForItsRequestor() {
        val (alice, bob) = withAPlainClient()
        // The frame source is kept so the test can push frames while it waits.
        val frames = PushedFrames()
        val (_, streamId) = publish(alice, frames)
        val heard = Collections.synchronizedList(mutableListOf<Pair<String, JSONObject>>())
        listOf("snapshot:supported", "snapshot:request:fulfilled", "snapshot:request:failed")
            .forEach { event -> bob.on(event) { args -> heard += event to args[0] as JSONObject } }
        bob.emit("snapshot:request", JSONObject(mapOf("streamId" to streamId, "requestor" to mapOf("alias" to "bob"))))
        // A frame is pushed on each poll so alice has one to capture; the result is the first
        // event other than "snapshot:supported".
        val (event, fulfilled) = waitFor { frames.push(); heard.firstOrNull { it.first != "snapshot:supported" } }
        assertEquals("snapshot:request:fulfilled", event)
        assertEquals("bob", fulfilled.getJSONObject("requestor").getString("alias"))
        // The "supported" answer also arrived, and it says true.
        assertEquals(true, heard.first { it.first == "snapshot:supported" }.second.getBoolean("supported"))
        // Robolectric has no JPEG encoder behind YuvImage.compressToJpeg: the file served is empty here.
        StandInClients.httpStack(server).newCall(Request.Builder().url(fulfilled.getString("snapshotUrl")).build()).execute().use { assertEquals(200, it.code) }
    }

    @Test
    fun anAdminMutesMyMicrophone() {
        val (alice, _) = withAPlainClient()
        // The microphone permission and feature are set up so the input request succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The request suspends, so it runs in the scope, and the test polls for its completion.
        val requested = scope.async { alice.inputs.request(activity, Inputs.Type.Microphone) }
        // takeIf checks completion first, because getCompleted throws while the request is still
        // running.
        val microphone = (waitFor { requested.takeIf { it.isCompleted }?.getCompleted() } as Inputs.RequestResult.Success).input as Input.Audio
        val events = Collections.synchronizedList(mutableListOf<Any>())
        microphone.events.onEach { events += it }.launchIn(scope)
        publish(alice, audio = microphone)
        val answers = Collections.synchronizedList(mutableListOf<Any?>())
        server.admin.mute(alice.alias(), "alice", by = "bob") { answers += it }
        val muted = waitFor { events.firstOrNull() } as Input.Audio.Event.Request.Mute
        assertEquals("bob", muted.producer.userId)
        // The mute request arrives as an event from bob and leaves the microphone disabled.
        assertEquals(false, microphone.enabled.value)
        waitFor { answers.firstOrNull() }
        server.admin.mute(alice.alias(), "alice", by = "bob") { answers += it }
        // A second mute of an already muted microphone is answered with client_already_muted.
        assertTrue(waitFor { answers.getOrNull(1) }.toString().contains("client_already_muted"))
    }

    @Test
    fun theServerVerifiesAParticipantsIdentity() {
        val (alice, bob) = inACall()
        // The reference to bob as alice sees him is kept, so the verification can be observed on
        // it.
        val bobSeenByAlice = alice.participants.value.others.single() as BaseCallParticipant
        server.admin.verify(alice.alias(), "bob", verified = true)
        waitFor { bobSeenByAlice.isVerified.value.takeIf { it } }
        // Verification reaches alice's view of bob only; bob's view of alice stays unverified.
        assertEquals(false, (bob.participants.value.others.single() as BaseCallParticipant).isVerified.value)
    }

    @Test
    fun myFeedbackRatesTheEndedCall() {
        val (alice, bob) = inACall()
        bob.end()
        waitFor { alice.state.value.takeIf { it is Call.State.Disconnected.Ended } }
        val me = alice.participants.value.me as CallParticipant.Me
        me.feedback.value = CallParticipant.Me.Feedback(4, "Clear sound")
        // The ratings list is read under its own lock, as other threads may be appending to it.
        val rating = waitFor { synchronized(server.calls.ratings) { server.calls.ratings.firstOrNull { it["message"] == "Clear sound" } } }
        assertEquals(4, rating["rating"])
        // The rating is tied to the session of the room the call used.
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
            // The stream is opened only once its video and audio are set.
            open()
        }
        // The first stream the media room lists for the call is taken as alice's.
        val streamId = waitFor { server.rooms.rooms[call.alias()]?.streams?.keys?.firstOrNull() }
        return video to streamId
    }

    /**
     * Alice calls Bob, who answers from a plain client of the stand-in's dial and call sockets: two
     * SDK users in one JVM would share one map of media streams. Gives her call and Bob's call socket.
     */
    private fun withAPlainClient(options: Conference.CreationOptions.() -> Unit = {}): Pair<Call, Socket> {
        val alice = connected("alice")
        val token = server.directory.issueToken("bob").value
        val auth = mapOf("app-id" to "demo-app", "sdk-name" to "plain", "sdk-version" to "1", "user-id" to "bob", "access-token" to token)
        val dial = socket("/sdk/socket", "api-version=2.1.0", "switchboard:connected", auth)
        val call = alice.conference.create(listOf("bob"), options).getOrThrow()
        call.connect()
        // Bob answers through the dial socket with the call's room alias; the empty Ack only lets
        // the emit wait for a reply.
        dial.emit("room:dial_answer", JSONObject(mapOf("roomAlias" to call.alias())), Ack {})
        val bob = socket(Calls.CALL_PATH, "token=" + server.calls.rooms.getValue(call.alias()).jwts.getValue("bob"), "tokenReceived")
        // Alice's call reaching Connected confirms that bob's answer went through.
        waitFor { call.state.value.takeIf { it == Call.State.Connected } }
        return call to bob
    }

    /** A socket of the stand-in at [path], connected once [greeting] came. */
    private fun socket(path: String, query: String, greeting: String, auth: Map<String, String> = emptyMap()): Socket {
        // Websocket only, with no reconnection and a new connection each time, so every socket
        // here is its own connection.
        val options = IO.Options().apply {
            transports = arrayOf("websocket")
            this.path = path
            this.query = query
            this.auth = auth
            reconnection = false
            forceNew = true
        }
        val socket = IO.socket(server.baseUrl, options).also { sockets += it }
        val greeted = Collections.synchronizedList(mutableListOf<Any>())
        // The greeting listener is set before connecting, so the greeting cannot arrive unheard.
        socket.on(greeting) { greeted.add(true) }
        socket.connect()
        // The socket is returned only after its greeting has come.
        waitFor { greeted.firstOrNull() }
        return socket
    }
}

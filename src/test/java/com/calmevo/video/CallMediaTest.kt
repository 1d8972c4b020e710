/*
 * Robolectric tests that drive Collaboration clients against one StandInServer per class, from
 * access-link and URL joins through synchronization and call time to two-way camera and microphone
 * media. The server, its user list and the shared configuration live in the companion, and every
 * user has agreed the consent terms before start() runs. Each test creates collaborations through
 * create() or connected(), or plain call clients through PlainCallee, which record themselves so
 * close() can tear them down. Progress is observed by polling waitFor on server room state, client
 * state flows or Deferred results, so the main looper keeps turning while calls are set up.
 */
package com.calmevo.video

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.calmevo.stubs.server.Calls
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Inputs
import com.calmevo.video.conference.Stream
import com.calmevo.video.conference.VideoStreamView
import com.calmevo.video.conference.internal.core_av.me.inputs.BaseVideoInput
import com.calmevo.video.conference.toCore
import com.calmevo.video.configuration.map
import com.calmevo.video.utils.AppLifecycle
import com.calmevo.video_core_av.Events
import com.calmevo.video_core_av.PushedFrames
import com.calmevo.video_core_av.capturer.capturer
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.publisher.PublisherObserver
import com.calmevo.video_core_av.publisher.PublisherState
import com.calmevo.video_core_av.room.Room
import com.calmevo.video_core_av.room.RoomObserver
import com.calmevo.video_core_av.room.RoomToken
import com.calmevo.video_core_av.room.RoomUser
import com.calmevo.video_core_av.subscriber.SubscriberObserver
import com.calmevo.video_core_av.view.OnViewStatusObserver
import com.calmevo.video_sdk.StandInClients
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.OnCallEventObserver
import com.privator.communication_center.call_client.CallClientInstance
import com.privator.communication_center.call_client.OnIncomingCallObserver
import com.calmevo.video_networking.connector.Connector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.net.ServerSocket
import java.time.Duration
import java.util.Collections

/** Calls against the stand-in: access link (J3), synchronization (J6), join by url (J10), media (J13-J15), call time (J16). */
@RunWith(RobolectricTestRunner::class)
class CallMediaTest {

    /**
     * Every Collaboration made through create() is added here, so close() can disconnect it even
     * when a test stops at a failed assertion.
     */
    private val collaborations = mutableListOf<Collaboration>()
    /**
     * Plain call clients made by PlainCallee, disconnected in close().
     */
    private val clients = mutableListOf<CallClientInstance>()
    /**
     * Unconfined collectors start on the calling thread at once, so a flow's current value is
     * recorded before launchIn returns; later values can arrive on other threads, which is why the
     * lists they fill are synchronized.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /** The app is in the foreground: in the background a collaboration pauses once synchronized. */
    @Before
    fun foreground() {
        StandInClients.foreground()
        AppLifecycle.lifecycleFlow
        // Idling runs whatever the foreground switch posted to the main looper, so each test
        // starts with it applied.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun close() {
        // The scope is cancelled first, so collectors stop recording before the disconnects below
        // emit further states.
        scope.cancel()
        collaborations.forEach { it.disconnect(true) }
        clients.forEach { it.disconnect() }
        // Media rooms joined by the test are removed, so the next test starts without them.
        Room.destroyAll()
    }

    @Test
    fun anAccessLinkJoinsItsCallAndTheCallEndingDisconnects() {
        val dave = connected("dave")
        val outgoing = dave.conference.create(listOf("erin")).getOrThrow().apply { connect() }
        // Rooms are picked by initiator and not ended, because the server and its rooms outlive
        // each test.
        val room = waitFor { server.calls.rooms.values.firstOrNull { it.initiator == "dave" && !it.ended } }
        val guest = create()
        // The guest never connects with a token: the access link issued for carol is the only
        // credential it gets.
        val user = guest.connect(server.calls.issueAccessLink(room, "carol", server.directory))
        // connect returns a Deferred; it is polled instead of awaited so the main looper keeps
        // running while it completes.
        assertEquals("carol", waitFor { user.takeIf { it.isCompleted }?.getCompleted() }.userId)
        // The call flow replays its last call, so a join that already happened is still seen here.
        val joined = waitFor { guest.conference.call.replayCache.lastOrNull() }
        waitFor { joined.state.value.takeIf { it == Call.State.Connected } }
        assertEquals(Calls.ANSWERED, room.statuses["carol"])
        // Ending dave's call is expected to disconnect the whole guest collaboration, not only its
        // call.
        outgoing.end()
        waitFor { guest.state.value.takeIf { it is State.Disconnected } }
        assertEquals(null, guest.connectedUser.value)
    }

    @Test
    fun anAccessLinkWhoseCallCannotBeJoinedFailsAndLaterConnectsStillWork() {
        connected("liam").conference.create(listOf("mia")).getOrThrow().connect()
        val room = waitFor { server.calls.rooms.values.firstOrNull { it.initiator == "liam" && !it.ended } }
        val guest = create()
        // The guest already holds a call of its own, which is what makes the linked call
        // impossible to join.
        guest.conference.create(listOf("mia")).getOrThrow()
        val user = guest.connect(server.calls.issueAccessLink(room, "nina", server.directory))
        // isCancelled is also true when the Deferred fails with an exception, so this waits for
        // either outcome.
        waitFor { user.takeIf { it.isCancelled } }
        guest.disconnect(true)
        // A plain token connect after disconnect(true) shows the failed link left the
        // collaboration usable.
        val again = guest.connect("nina") { Result.success(server.directory.issueToken("nina").value) }
        assertEquals("nina", waitFor { again.takeIf { it.isCompleted }?.getCompleted() }.userId)
    }

    @Test
    fun aCallIsJoinedByItsUrlWhileConnected() {
        val frank = connected("frank")
        frank.conference.create(listOf("grace")).getOrThrow().connect()
        val room = waitFor { server.calls.rooms.values.firstOrNull { it.initiator == "frank" && !it.ended } }
        // The create overload taking the room's join URL joins the existing call rather than
        // starting one.
        val call = connected("heidi").conference.create(room.joinUrl).getOrThrow()
        call.connect()
        waitFor { call.state.value.takeIf { it == Call.State.Connected } }
        assertEquals(Calls.ANSWERED, room.statuses["heidi"])
    }

    @Test
    fun synchronizationCompletesOnceChatAndCallsAreSynchronized() {
        val collaboration = create()
        val values = Collections.synchronizedList(mutableListOf<Synchronization>())
        collaboration.synchronization.onEach { values += it }.launchIn(scope)
        collaboration.connect("ivan") { Result.success(server.directory.issueToken("ivan").value) }
        // Iterating a synchronized list needs its lock held, since the collector may add to it at
        // the same moment.
        val completed = waitFor { synchronized(values) { values.firstOrNull { it is Synchronization.Active.Completed } } }
        assertTrue(completed is Synchronization.Active)
        // The first value recorded, before connect, is NotActive.
        assertEquals(Synchronization.NotActive, values.first())
    }

    @Test
    fun theCallTimeRunsWhileConnected() {
        val judy = connected("judy")
        val ken = connected("ken")
        val incoming = Collections.synchronizedList(mutableListOf<Call>())
        ken.conference.call.onEach { incoming += it }.launchIn(scope)
        // A 60-unit maximum duration gives the time fields a bound to check against.
        val outgoing = judy.conference.create(listOf("ken")) { preferredType = Call.PreferredType.audioOnly(); maxDuration = 60 }.getOrThrow()
        // Before connect the elapsed time is still zero.
        assertEquals(0L, outgoing.time.elapsed.value)
        outgoing.connect()
        waitFor { incoming.firstOrNull() }.connect()
        waitFor { outgoing.time.elapsed.value.takeIf { it >= 2 } }
        assertEquals(60L, outgoing.time.maxDuration.value)
        // After waiting until elapsed reaches 2, remaining can be at most 58 (60 less 2); the
        // message shows the actual value if it is not.
        assertTrue(outgoing.time.remaining.value.toString(), outgoing.time.remaining.value!! in 0..58)
    }

    @Test
    fun bothSidesPublishCameraAndMicrophoneAndSeeTheOthersStream() {
        val app = RuntimeEnvironment.getApplication()
        // Without these permissions and features the input requests below would not return
        // Success.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        // Camera "0" is registered as front-facing, which gives Inputs.Type.Camera.Internal a
        // device to open.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        // Bob is a plain call client with a media room of its own: two SDK users in one process
        // would share the SDK's stream adapters.
        val bob = PlainCallee("bob")
        val outgoing = connected("alice").conference.create(listOf("bob")).getOrThrow().apply { connect() }
        val bobRoom = bob.answeredRoom()
        // The media room on the server is looked up by the call room's alias; !! fails the test if
        // no media room exists for it.
        val media = server.rooms.rooms[waitFor { server.calls.rooms.values.firstOrNull { it.initiator == "alice" && !it.ended } }.alias]!!
        waitFor { outgoing.state.value.takeIf { it == Call.State.Connected } }

        // Alice publishes her camera and microphone.
        val camera = request(outgoing, activity, Inputs.Type.Camera.Internal) as Input.Video
        val microphone = request(outgoing, activity, Inputs.Type.Microphone) as Input.Audio
        // The stream takes its video and audio before open(), so it is published with both.
        val mine = outgoing.participants.value.me!!.addStream("main")
        mine.video.value = camera
        mine.audio.value = microphone
        mine.open()

        // Bob publishes a capturer of his own frames and sees Alice's stream.
        val frames = PushedFrames()
        val published = Events()
        // Bob's capturer takes video from frames pushed by the test and the default audio, and is
        // started before it is published.
        bobRoom.room.publish(bobRoom.room.create(RoomUser("bob")).setCapturer(capturer {
            video = { frameProvider = frames }
            audio = default()
        }.apply { start() }).addPublisherObserver(published.observer<PublisherObserver>()))
        published.await("onLocalPublisherStateChanged") { it[1] == PublisherState.PUBLISHED }
        // Two streams in the media room means both alice's and bob's are published.
        waitFor { media.streams.size.takeIf { it == 2 } }
        // Each awaited event gives its arguments as an array; the first one here is the remote
        // stream, chosen by the alias of its user.
        val alices = bobRoom.events.await("onRemotePublisherJoined") { (it[0] as com.calmevo.video_core_av.Stream).roomUser?.userAlias == "alice" }[0]
            as com.calmevo.video_core_av.Stream
        assertTrue(alices.hasVideo && alices.hasAudio)
        val subscribed = Events()
        val subscriber = bobRoom.room.create(alices).addSubscribeObserver(subscribed.observer<SubscriberObserver>())
        bobRoom.room.subscribe(subscriber)
        subscribed.await("onLocalSubscriberConnected") { it[1] == true }
        // Alice's stream only becomes Live once it is published and bob has subscribed to it.
        waitFor { mine.state.value.takeIf { it == Stream.State.Live } }
        val bobsView = VideoStreamView(activity)
        activity.setContentView(bobsView)
        // The observer is added before play(), so the rendering start cannot be missed.
        val bobSees = Events().also { bobsView.toCore()!!.addViewStatusObserver(it.observer<OnViewStatusObserver>()) }
        bobsView.toCore()!!.play(subscriber.stream)
        bobSees.await("onRenderingStarted")

        // Alice sees Bob's stream in her view.
        val others = waitFor { outgoing.participants.value.others.single { it.userId == "bob" }.streams.value.firstOrNull() }
        others.open()
        val bobsVideo = waitFor { others.video.value }
        waitFor { others.state.value.takeIf { it == Stream.State.Live } }
        val alicesView = VideoStreamView(activity)
        activity.setContentView(alicesView)
        val aliceSees = Events().also { alicesView.toCore()!!.addViewStatusObserver(it.observer<OnViewStatusObserver>()) }
        // Setting the view on bob's video input is what starts rendering into alicesView.
        bobsVideo.view.value = alicesView
        aliceSees.await("onRenderingStarted")
        assertTrue(others.audio.value != null)
    }

    @Test
    fun aVideoInputClosedBeforeAnyViewDoesNotStartCapturing() {
        val frames = PushedFrames()
        val input = Input.Video.My.create(frameProvider = frames) as BaseVideoInput
        // Idling runs the work posted by create() before the input is closed.
        shadowOf(Looper.getMainLooper()).idle()
        input.close()
        shadowOf(Looper.getMainLooper()).idle()
        // The frame provider ends DISPOSED although no view ever asked for frames.
        assertEquals(FrameProvider.State.DISPOSED, frames.state)
        assertEquals(Input.State.Closed, input.state.value)
    }

    private fun request(call: Call, activity: FragmentActivity, type: Inputs.Type): Input {
        // The request suspends, so it runs in the scope while waitFor keeps the looper turning.
        val requested = scope.async { call.inputs.request(activity, type) }
        // Any result other than Success fails the cast and so fails the test.
        return (waitFor { requested.takeIf { it.isCompleted }?.getCompleted() } as Inputs.RequestResult.Success).input
    }

    /**
     * Pairs bob's media room with the recorder of its room events, which answeredRoom has already
     * used to wait for onRoomEnter.
     */
    class JoinedRoom(val room: Room, val events: Events)

    /** A user of the plain call client who answers the first incoming call. */
    private inner class PlainCallee(userId: String) {
        /**
         * The client is added to clients right away, so close() disconnects it even if the init
         * below fails.
         */
        private val client = CallClientInstance.create(configuration.map()).also { clients += it }
        private val calls = Events()

        init {
            // Every incoming call gets the recorder attached before answer(), so onCallStarted is
            // caught.
            client.addIncomingCallObserver(object : OnIncomingCallObserver {
                override fun onIncomingCall(incomingCall: IncomingCall) {
                    incomingCall.addEventObserver(calls.observer<OnCallEventObserver>())
                    incomingCall.answer()
                }
            })
            client.connect(userId) { Result.success(server.directory.issueToken(userId).value) }
            // The constructor blocks until the client is connected, so a call placed right after
            // it can ring.
            waitFor { client.state.value.takeIf { it == Connector.State.Connected } }
        }

        /** The media room of the answered call, once entered. */
        fun answeredRoom(): JoinedRoom {
            // The second argument of onCallStarted is the token of the call's media room.
            val token = calls.await("onCallStarted")[1] as RoomToken
            val events = Events()
            val room = Room.get(token).addRoomObserver(events.observer<RoomObserver>())
            // The observer is added before join(), so onRoomEnter cannot be missed.
            room.join()
            events.await("onRoomEnter")
            return JoinedRoom(room, events)
        }
    }

    private fun connected(userId: String) = StandInClients.connected(create(), server, userId)

    private fun create() = Collaboration.create(configuration).also { collaborations += it }

    /** Runs the main looper, its clock going with real time, until [value] gives something, for at most 20 s. */
    private fun <T> waitFor(value: () -> T?): T = StandInClients.await(Duration.ofMillis(50), value)

    companion object {
        // Every user id the tests connect or call appears here.
        private val users = listOf("alice", "bob", "carol", "dave", "erin", "frank", "grace", "heidi", "ivan", "judy", "ken", "liam", "mia", "nina")

        // Port 0 lets the system pick a free port; the socket is closed at once and only its
        // number is kept.
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, users = users))

        init {
            // With the terms agreed in advance, connects in these tests skip the terms step; this
            // runs before configuration is built and before start().
            users.forEach { server.directory.agreeTerms(server.directory.user(it)!!, listOf("user_data_treatment_consent")) }
        }

        private val configuration = StandInClients.configuration(server)

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

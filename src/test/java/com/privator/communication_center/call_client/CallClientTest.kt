/*
 * Drives CallClientInstance end to end against a StandInServer that runs once per class on a free
 * local port. The tests cover connecting with a token or an access link and agreeing the terms,
 * token refresh, forced disconnection, dialing, answering and declining, upgrades, recording,
 * custom events, ratings, contacts, the live pointer and joining by URL. Clients come from
 * newClient, which records each one so the After hook disconnects it. The helper connected waits
 * for connect's result to complete, and dial waits for the callee's incoming call. Server state
 * such as rooms and ratings carries over from test to test.
 */
package com.privator.communication_center.call_client

import android.net.Uri
import com.calmevo.stubs.server.DialEvents
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video_networking.configuration.Environment
import com.calmevo.video_networking.configuration.Region
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_sdk.StandInClients.await
import com.privator.communication_center.call.BaseCall
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.CallCreationInitiatorBusyException
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.call.Recording
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import com.privator.communication_center.live_pointer.LivePointer
import com.privator.communication_center.live_pointer.PointerEventListener
import com.privator.communication_center.live_pointer.model.PointerEvent
import com.privator.communication_center.live_pointer.model.PointerPosition
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

/** The call client's jobs against the stand-in communication server. */
@RunWith(RobolectricTestRunner::class)
class CallClientTest {

    /**
     * Every client a test creates, so close can disconnect all of them after each test.
     */
    private val clients = mutableListOf<CallClientInstance>()

    /**
     * Each client is disconnected after its test, because the next test uses the same server and
     * the same user names.
     */
    @After
    fun close() = clients.forEach { it.disconnect(true) }

    @Test
    fun connectsWithATokenOnceTheTermsAreAgreed() {
        val client = newClient()
        // dave is left out of the companion init, so he has not agreed the terms, and connecting
        // stops at TermsAgreementRequired until agree is called.
        val connected = client.connect("dave") { Result.success(server.directory.issueToken("dave").value) }
        val terms = await { (client.state.value as? Connector.State.Connecting.TermsAgreementRequired)?.requiredTerms }
        assertEquals("user_data_treatment_consent", terms.single().name)
        terms.single().agree()
        // Checking isCompleted before calling getCompleted matters, because getCompleted throws
        // while the result is still pending.
        assertEquals("dave", await { connected.takeIf { it.isCompleted }?.getCompleted() }.userId)
        assertEquals(Connector.State.Connected, client.state.value)
        assertEquals("Demo company", await { client.companyDetails.value }.name)
    }

    @Test
    fun connectsWithAnAccessLink() {
        val client = newClient()
        // erin has not agreed the terms either, so the link connection also waits for agree.
        val connected = client.connect(server.directory.issueAccessLink("erin", server.baseUrl))
        await { (client.state.value as? Connector.State.Connecting.TermsAgreementRequired)?.requiredTerms }.single().agree()
        assertEquals("erin", await { connected.takeIf { it.isCompleted }?.getCompleted() }.userId)
    }

    @Test
    fun wrongCredentialsEndInvalid() {
        val client = newClient()
        // The token is issued for bob while the client connects as alice, so the server is
        // expected to refuse it as invalid credentials.
        client.connect("alice") { Result.success(server.directory.issueToken("bob").value) }
        assertEquals(Connector.State.Disconnected.Error.InvalidCredentials, await { client.state.value.takeIf { it is Connector.State.Disconnected.Error } })
    }

    @Test
    fun refreshesItsTokenBeforeItExpires() {
        val requests = AtomicInteger()
        val tokens = LinkedBlockingQueue<String>()
        // The supplier counts each request and queues each token, so the test can tell the first
        // token from the refreshed one.
        val client = connected("alice") { server.directory.issueToken("alice").value.also { requests.incrementAndGet(); tokens.put(it) } }
        // Sends the about-to-expire event to every socket the server holds for alice, which the
        // test expects to make the client ask its supplier again.
        server.dial.sockets["alice"]!!.forEach { it.sendEvent("switchboard:access_token:is_about_to_expire", mapOf("expiresAt" to "2030-01-01T00:00:00Z")) }
        // Two requests are expected: one for the first connection and one for the refresh.
        await { requests.get().takeIf { it == 2 } }
        val fresh = tokens.toList().last()
        // Waits until one of alice's sockets holds the fresh token under DialEvents.TOKEN, showing
        // that the update reached the server.
        await { server.dial.sockets["alice"]!!.firstOrNull { it.get<String>(DialEvents.TOKEN) == fresh } }
        // The server keeps the fresh token before its answer reaches the client, which is Connected once it has it.
        await { client.state.value == Connector.State.Connected }
    }

    @Test
    fun forcedDisconnectionLeavesTheUserInactive() {
        val client = connected("carol")
        // A force_disconnect with reason user_disabled is expected to end in the UserInactive
        // error state.
        server.dial.sockets["carol"]!!.forEach { it.sendEvent("user:force_disconnect", mapOf("reason" to "user_disabled")) }
        assertEquals(Connector.State.Disconnected.Error.UserInactive, await { client.state.value.takeIf { it is Connector.State.Disconnected.Error } })
    }

    @Test
    fun dialedUserAnswersAndBothJoinTheCallUntilTheCallerHangsUp() {
        val alice = connected("alice")
        val bob = connected("bob")
        // dial returns only once bob's observer has received the ringing call.
        val (outgoing, incoming) = dial(alice, bob, CallOptions(callType = CallType.AUDIO_VIDEO))
        assertEquals(Call.Status.RINGING, incoming.status)
        incoming.answer()
        // The caller's side waits for a session alias as well as the CONNECTED status.
        await { outgoing.takeIf { it.status == Call.Status.CONNECTED && (it as BaseCall).callSessionAlias != null } }
        await { incoming.takeIf { it.status == Call.Status.CONNECTED } }
        // Each side is expected to hold its own host token.
        assertTrue(outgoing.hostToken != incoming.hostToken)

        // When the caller ends the call, both sides are expected to reach ENDED.
        outgoing.end()
        await { incoming.takeIf { it.status == Call.Status.ENDED } }
        await { outgoing.takeIf { it.status == Call.Status.ENDED } }
    }

    @Test
    fun declinedCallEndsForTheCaller() {
        val alice = connected("alice")
        val bob = connected("bob")
        val (outgoing, incoming) = dial(alice, bob, CallOptions())
        // Ending the call on the callee's side while it is still ringing is expected to reach the
        // caller as Declined.
        incoming.end()
        await { outgoing.takeIf { it.status == Call.Status.ENDED } }
        assertEquals(Call.EndReason.Interrupted.Declined, outgoing.endReason)
    }

    @Test
    fun busyCallerCannotDialAgain() {
        val alice = connected("alice")
        val bob = connected("bob")
        // The first dial leaves alice with a live call, so her second call is expected to fail
        // through the creation observer.
        dial(alice, bob, CallOptions())
        val errors = LinkedBlockingQueue<CallCreationException>()
        alice.addCreationObserver(object : OnCallCreationObserver {
            override fun onCallCreationSuccess(call: Call) = Unit
            override fun onCallCreationError(callId: String, exception: CallCreationException) { errors.put(exception) }
        })
        alice.call("second", listOf("carol"))
        // CallCreationInitiatorBusyException is an object, so the equality check means it is that
        // same instance.
        assertEquals(CallCreationInitiatorBusyException, await { errors.poll() })
    }

    @Test
    fun upgradedRecordedCallCarriesCustomEventsAndIsRated() {
        val alice = connected("alice")
        val bob = connected("bob")
        // AUDIO_UPGRADABLE permits the later upgradeCallType call, and ON_CONNECT is expected to
        // move recording to STARTED once both sides are connected.
        val (outgoing, incoming) = dial(alice, bob, CallOptions(callType = CallType.AUDIO_UPGRADABLE, recording = Recording.ON_CONNECT))
        incoming.answer()
        await { outgoing.takeIf { it.status == Call.Status.CONNECTED } }
        await { incoming.takeIf { it.status == Call.Status.CONNECTED } }
        assertEquals(Call.RecordingState.STARTED, await { outgoing.recordingState.takeIf { it == Call.RecordingState.STARTED } })

        incoming.upgradeCallType()
        // The callee asks for the upgrade, and the caller's call is expected to report isUpgraded.
        await { outgoing.takeIf { it.isUpgraded } }

        val received = LinkedBlockingQueue<CustomEvent>()
        outgoing.addCustomEventObserver(object : OnCustomEventObserver {
            // Subscribes the caller to the one event name the callee will send.
            override val eventNames = listOf("call:user:verified")
            override fun onEventReceived(event: CustomEvent, bitmapCallback: (Any?) -> Unit, errorCallback: (Any?, Any?) -> Unit) { received.put(event) }
        })
        val sent = LinkedBlockingQueue<Boolean>()
        // The callback receives a Boolean, which the test expects to be true once the event has
        // been sent.
        incoming.sendCustomEvent(CustomEvent("call:user:verified", """{"user":"bob"}"""), { sent.put(it) })
        // The JSON payload is expected to arrive as the same text.
        assertEquals("""{"user":"bob"}""", await { received.poll() }.data.toString())
        assertTrue(await { sent.poll() })

        incoming.end()
        await { outgoing.takeIf { it.status == Call.Status.ENDED } }
        outgoing.rate(Call.Rating(4, "clear"))
        // Reads the server's ratings list under its own lock, and takes the last entry because the
        // list is shared across tests.
        val rating = await { synchronized(server.calls.ratings) { server.calls.ratings.lastOrNull() } }
        assertEquals(4, rating["rating"])
        // The server's rating record names the call by the session alias that the caller's call
        // holds.
        assertEquals((outgoing as BaseCall).callSessionAlias, rating["sessionAlias"])
    }

    @Test
    fun contactSeesTheOtherUsersProfileUpdate() {
        val alice = connected("alice")
        val bob = connected("bob")
        // The contact calls run in async blocks on Default, and the test polls their deferred
        // results.
        val scope = CoroutineScope(Dispatchers.Default)
        val found = scope.async { alice.contacts!!.get("bob").getOrThrow() }
        val contact = await { found.takeIf { it.isCompleted }?.getCompleted() }
        // bob updates his own profile. alice's contact object for bob, fetched earlier, is
        // expected to pick up the new name and image.
        val updated = scope.async { bob.contacts!!.me.updateDisplayDetails("Bob Builder", Uri.parse("https://example.org/bob.png")) }
        assertEquals(true, await { updated.takeIf { it.isCompleted }?.getCompleted() })
        assertEquals("Bob Builder", bob.contacts!!.me.displayName.value)
        assertEquals("Bob Builder", await { contact.displayName.value })
        assertEquals("https://example.org/bob.png", contact.displayImage.value.toString())
    }

    @Test
    fun pointerMovesReachTheListenerThenIdle() {
        val alice = connected("alice")
        val bob = connected("bob")
        val (outgoing, incoming) = dial(alice, bob, CallOptions())
        incoming.answer()
        await { outgoing.takeIf { it.status == Call.Status.CONNECTED } }
        val events = LinkedBlockingQueue<Pair<String, PointerEvent>>()
        LivePointer.startListeningToPointerEvents(outgoing, object : PointerEventListener {
            override fun onPointerEvent(call: Call, event: PointerEvent) { events.put("move" to event) }
            override fun onPointerIdle(call: Call, event: PointerEvent) { events.put("idle" to event) }
        }, samplingPeriod = 50, idleTimeout = 300)
        // Worked numbers: an x of 160 on a 640-wide video is 25 % and a y of 60 on a 480-high
        // video is 12.5 %, which gives the PointerPosition expected below.
        val move = """{"relativeX":160,"relativeY":60,"videoWidth":640,"videoHeight":480,"streamId":"camera-bob","userAlias":"bob"}"""
        incoming.sendCustomEvent(CustomEvent("stream:cursor:move", move))
        val (kind, event) = await { events.poll() }
        assertEquals("move", kind)
        assertEquals("bob", event.requester.userId)
        assertEquals(PointerPosition(25f, 12.5f), event.pointerPosition)
        // The idle callback is expected to carry the same event as the last move.
        assertEquals("idle" to event, await { events.poll() })
        LivePointer.stopListeningToPointerEvents(outgoing)
    }

    @Test
    fun thirdUserJoinsARunningCallByItsUrl() {
        val alice = connected("alice")
        val bob = connected("bob")
        val carol = connected("carol")
        val (outgoing, incoming) = dial(alice, bob, CallOptions())
        incoming.answer()
        await { outgoing.takeIf { it.status == Call.Status.CONNECTED } }
        val room = server.calls.rooms.values.single { !it.ended && "bob" in it.statuses }
        // carol is not a participant. She joins through the room's URL under the call id
        // join-request, and the call is then expected in her registry as incoming, with alice as
        // caller.
        carol.join("join-request", room.joinUrl)
        val joined = await { carol.callRegistry["join-request"]?.takeIf { it.status == Call.Status.CONNECTED } }
        assertEquals(Call.Direction.INCOMING, joined.direction)
        assertEquals("alice", joined.participants.caller.userId)
    }

    @Test
    fun clientEventWithoutAnAnswerTimesOut() {
        val alice = connected("alice")
        val failures = LinkedBlockingQueue<String>()
        alice.sendCustomEvent(CustomEvent("nobody:listens", null), onError = { _, message -> failures.put(message) })
        assertEquals("Server did not respond in time", await { failures.poll() })
    }

    /** [caller] dials [callee]; returns the caller's call and the callee's ringing one. */
    private fun dial(caller: CallClientInstance, callee: CallClientInstance, options: CallOptions): Pair<Call, IncomingCall> {
        // The observer is added before dialing, so the incoming call cannot be missed.
        val incoming = LinkedBlockingQueue<IncomingCall>()
        callee.addIncomingCallObserver(object : OnIncomingCallObserver {
            override fun onIncomingCall(incomingCall: IncomingCall) { incoming.put(incomingCall) }
        })
        // The nanoTime suffix gives each call a distinct id, and the callee is addressed by its
        // connected user id.
        caller.call("call-${System.nanoTime()}", listOf(callee.connectedUser.value!!.userId), options)
        val call = await { incoming.poll() }
        // single throws unless the caller's registry holds exactly one call, the one just dialed.
        return caller.callRegistry.values.single() to call
    }

    /**
     * token defaults to a fresh server-issued token for the same user, and connect gets it wrapped
     * in Result.success.
     */
    private fun connected(user: String, token: () -> String = { server.directory.issueToken(user).value }): CallClientInstance {
        val client = newClient()
        val result = client.connect(user) { Result.success(token()) }
        await { result.takeIf { it.isCompleted } }
        return client
    }

    private fun newClient() = CallClientInstance.create(configuration).also { clients += it }

    companion object {
        private val server = StandInServer(
            StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, users = listOf("alice", "bob", "carol", "dave", "erin"))
        )

        /**
         * Runs once per class, before any test, recording terms consent for the three users.
         */
        init {
            // Users other than dave and erin have agreed to the terms already.
            listOf("alice", "bob", "carol").forEach { server.directory.agreeTerms(server.directory.user(it)!!, listOf("user_data_treatment_consent")) }
        }

        /** The SDK's endpoint host, mapped onto the stand-in by the http stack. */
        private val configuration = CallClientInstance.Configuration(
            appId = "demo-app",
            environment = Environment.Production,
            httpStack = StandInClients.httpStack(server),
            region = Region.Europe,
        )

        /**
         * The server starts before the first test and stops after the last, so every test shares
         * its directory, sockets, rooms and ratings.
         */
        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

/*
 * Tests of the Collaboration facade against a StandInServer started once per class: creation,
 * token connects, wrong tokens, terms agreement, disconnect, a two-party call, and microphone and
 * camera requests inside a call. The server, its four users and the shared configuration live in
 * the companion; alice, bob and carol have agreed the terms and dave has not. Collaborations come
 * from create() or connected() and are recorded so close() can disconnect them after each test.
 * Results are polled with await from StandInClients, and flow values are gathered in synchronized
 * lists by collectors in an Unconfined scope.
 */
package com.calmevo.video

import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Inputs
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_sdk.StandInClients.await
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
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.Collections

/** The public facade against the stand-in: create (J1), connect with a token (J2), disconnect (J4), terms (J5), calls (J9, J11), inputs and my stream (J12, J13). */
@RunWith(RobolectricTestRunner::class)
class CollaborationTest {

    /**
     * Every collaboration made by create() is kept here for close().
     */
    private val collaborations = mutableListOf<Collaboration>()
    /**
     * Unconfined collectors begin on the calling thread, so a flow's current value is recorded as
     * soon as launchIn runs.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun close() {
        // Cancelling first stops the collectors before the disconnects emit more states.
        scope.cancel()
        collaborations.forEach { it.disconnect(true) }
    }

    @Test
    fun createdCollaborationIsDisconnected() {
        val collaboration = create()
        assertEquals(configuration, collaboration.configuration)
        assertTrue(collaboration.state.value is State.Disconnected)
    }

    @Test
    fun connectsWithAToken() {
        val collaboration = create()
        val states = Collections.synchronizedList(mutableListOf<State>())
        // Every state is recorded, so the passing Connecting state can be checked after Connected
        // is reached.
        collaboration.state.onEach { states += it }.launchIn(scope)
        val user = collaboration.connect("alice") { Result.success(server.directory.issueToken("alice").value) }
        assertEquals("alice", await { user.takeIf { it.isCompleted }?.getCompleted() }.userId)
        await { collaboration.state.value.takeIf { it == State.Connected } }
        assertTrue(states.toString(), states.any { it is State.Connecting })
        assertEquals("alice", collaboration.connectedUser.value?.userId)
    }

    @Test
    fun wrongTokenEndsDisconnectedWithAnError() {
        val collaboration = create()
        // A valid token issued for bob but used for alice is rejected, which ends in
        // InvalidCredentials.
        collaboration.connect("alice") { Result.success(server.directory.issueToken("bob").value) }
        assertEquals(State.Disconnected.Error.InvalidCredentials, await { collaboration.state.value.takeIf { it is State.Disconnected.Error } })
    }

    @Test
    fun connectsOnceTheTermsAreAgreed() {
        val collaboration = create()
        // Dave is the one user whose terms are not agreed in the companion init, so his connect
        // stops at TermsAgreementRequired.
        val user = collaboration.connect("dave") { Result.success(server.directory.issueToken("dave").value) }
        val terms = await { (collaboration.state.value as? State.Connecting.TermsAgreementRequired)?.requiredTerms }
        assertEquals("user_data_treatment_consent", terms.single().name)
        // Agreeing the single required term lets the same pending connect complete; no second
        // connect is made.
        terms.single().agree()
        assertEquals("dave", await { user.takeIf { it.isCompleted }?.getCompleted() }.userId)
        assertEquals(State.Connected, await { collaboration.state.value.takeIf { it == State.Connected } })
    }

    @Test
    fun disconnectEndsDisconnected() {
        val collaboration = connected("carol")
        collaboration.disconnect(true)
        assertEquals(State.Disconnected, await { collaboration.state.value.takeIf { it is State.Disconnected } })
        assertEquals(null, collaboration.connectedUser.value)
    }

    @Test
    fun oneUserCallsAnotherWhoAnswersThenTheCallEnds() {
        val alice = connected("alice")
        val bob = connected("bob")
        val incoming = Collections.synchronizedList(mutableListOf<Call>())
        bob.conference.call.onEach { incoming += it }.launchIn(scope)
        // Audio-only is set as the preferred type through the options block passed to create.
        val outgoing = alice.conference.create(listOf("bob")) { preferredType = Call.PreferredType.audioOnly() }.getOrThrow()
        outgoing.connect()
        val ringing = await { incoming.firstOrNull() }
        // The ringing call lists only the caller among the other participants.
        assertEquals(listOf("alice"), ringing.participants.value.others.map { it.userId })
        ringing.connect()
        await { outgoing.state.value.takeIf { it == Call.State.Connected } }
        await { ringing.state.value.takeIf { it == Call.State.Connected } }
        outgoing.end()
        // Ending from the caller's side reaches the callee as Disconnected.Ended.
        assertTrue(await { ringing.state.value.takeIf { it is Call.State.Disconnected.Ended } } is Call.State.Disconnected.Ended)
        await { outgoing.state.value.takeIf { it is Call.State.Disconnected } }
    }

    @Test
    fun aCallToNobodyFails() {
        val alice = connected("alice")
        // With no invitee, create returns a failed Result instead of throwing.
        assertTrue(alice.conference.create(emptyList()).isFailure)
    }

    @Test
    fun aGrantedMicrophoneGoesIntoMyStream() {
        // inACall gives both calls; only alice's is used.
        val (alice, _) = inACall()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val requested = scope.async { alice.inputs.request(activity, Inputs.Type.Microphone) }
        val microphone = (await { requested.takeIf { it.isCompleted }?.getCompleted() } as Inputs.RequestResult.Success).input as Input.Audio
        // Once granted, the microphone is the single available input.
        assertEquals(setOf<Input>(microphone), await { alice.inputs.availableInputs.value.takeIf { it.isNotEmpty() } })
        val me = alice.participants.value.me!!
        val stream = me.addStream("main")
        stream.audio.value = microphone
        assertEquals(listOf(stream), me.streams.value)
        // A second stream with a name already used fails.
        assertTrue(runCatching { me.addStream("main") }.isFailure)
    }

    @Test
    fun aCameraIsRefusedInAnAudioOnlyCall() {
        val (alice, _) = inACall()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val requested = scope.async { alice.inputs.request(activity, Inputs.Type.Camera.Internal) }
        // No camera permission is granted here, yet the result is InvalidPreferredType, which
        // comes from the call being audio-only.
        assertEquals(Inputs.RequestResult.Error.PermissionDenied.InvalidPreferredType, await { requested.takeIf { it.isCompleted }?.getCompleted() })
    }

    /** Alice calls Bob in an audio-only call and Bob answers; both calls connected. */
    private fun inACall() = StandInClients.inACall(connected("alice"), connected("bob"), "bob") { preferredType = Call.PreferredType.audioOnly() }

    private fun connected(userId: String) = StandInClients.connected(create(), server, userId)

    private fun create() = Collaboration.create(configuration).also { collaborations += it }

    companion object {
        private val server = StandInServer(
            StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, users = listOf("alice", "bob", "carol", "dave"))
        )

        init {
            // dave is left out, so connectsOnceTheTermsAreAgreed meets the terms step.
            listOf("alice", "bob", "carol").forEach { server.directory.agreeTerms(server.directory.user(it)!!, listOf("user_data_treatment_consent")) }
        }

        /**
         * Built after the init, from the running server's settings.
         */
        private val configuration = StandInClients.configuration(server)

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

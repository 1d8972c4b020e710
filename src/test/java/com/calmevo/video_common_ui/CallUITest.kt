package com.calmevo.video_common_ui

import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.Collaboration
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Input
import com.calmevo.video_common_ui.mapper.InputMapper
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_sdk.StandInClients.await
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/** Issue 12: CallUI shows a live call's participants and inputs. */
@RunWith(RobolectricTestRunner::class)
class CallUITest {

    private val collaborations = mutableListOf<Collaboration>()
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun close() {
        scope.cancel()
        collaborations.forEach { it.disconnect(true) }
    }

    @Test
    fun exposesTheCallsParticipantsAndInputs() {
        val alice = connected("alice")
        connected("bob")
        val call = alice.conference.create(listOf("bob")) { preferredType = Call.PreferredType.audioOnly() }.getOrThrow()
        val callUI = CallUI(call)
        val participants = scope.async { callUI.participants.first { it.me != null } }
        call.connect()
        assertEquals("alice", await { participants.takeIf { it.isCompleted }?.getCompleted() }.me!!.userId)
        assertEquals(listOf("bob"), call.participants.value.others.map { it.userId })
        assertSame(call.inputs, callUI.inputs)
        assertEquals(Call.PreferredType.audioOnly(), callUI.preferredType.value)
        // No microphone has been requested: the missing input counts as inactive.
        val active = scope.async { with(InputMapper) { call.isInputActive(Input.Audio::class.java) }.first() }
        await { active.isCompleted }
        assertEquals(false, active.getCompleted())
    }

    private fun connected(userId: String) =
        StandInClients.connected(Collaboration.create(configuration).also { collaborations += it }, server, userId)

    companion object {
        private val server = StandInServer(
            StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, users = listOf("alice", "bob"))
        )

        init {
            listOf("alice", "bob").forEach { server.directory.agreeTerms(server.directory.user(it)!!, listOf("user_data_treatment_consent")) }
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

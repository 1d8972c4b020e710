package com.calmevo.video_common_ui

import android.os.Looper
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.Collaboration
import com.calmevo.video.State
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Input
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.configuration.Environment
import com.calmevo.video.configuration.Region
import com.calmevo.video_common_ui.mapper.InputMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        assertEquals("alice", waitFor { participants.takeIf { it.isCompleted }?.getCompleted() }.me!!.userId)
        assertEquals(listOf("bob"), call.participants.value.others.map { it.userId })
        assertSame(call.inputs, callUI.inputs)
        assertEquals(Call.PreferredType.audioOnly(), callUI.preferredType.value)
        // No microphone has been requested: the missing input counts as inactive.
        val active = scope.async { with(InputMapper) { call.isInputActive(Input.Audio::class.java) }.first() }
        assertEquals(false, waitFor { active.takeIf { it.isCompleted }?.getCompleted() })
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
        private val server = StandInServer(
            StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, users = listOf("alice", "bob"))
        )

        init {
            listOf("alice", "bob").forEach { server.directory.agreeTerms(server.directory.user(it)!!, listOf("user_data_treatment_consent")) }
        }

        /** The SDK's endpoint host, mapped onto the stand-in by the http stack. */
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

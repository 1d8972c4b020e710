package com.calmevo.video

import android.os.Looper
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.conference.Call
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.configuration.Environment
import com.calmevo.video.configuration.Region
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.Collections

/** Base of the tests that need alice and bob in a connected call to the stand-in (setup as in CollaborationTest). */
@RunWith(RobolectricTestRunner::class)
abstract class InCallTest {

    private val collaborations = mutableListOf<Collaboration>()
    protected val scope = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun close() {
        scope.cancel()
        collaborations.forEach { it.disconnect(true) }
    }

    /** Alice calls Bob in an audio-only call and Bob answers; both calls connected. */
    protected fun inACall(): Pair<Call, Call> {
        val alice = connected("alice")
        val bob = connected("bob")
        val incoming = Collections.synchronizedList(mutableListOf<Call>())
        bob.conference.call.onEach { incoming += it }.launchIn(scope)
        val outgoing = alice.conference.create(listOf("bob")) { preferredType = Call.PreferredType.audioOnly() }.getOrThrow()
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
    protected fun <T> waitFor(value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    companion object {
        lateinit var server: StandInServer

        /** The SDK's endpoint host, mapped onto the stand-in by the http stack. */
        private val configuration by lazy {
            Configuration(
                appId = "demo-app",
                environment = Environment.Production,
                region = Region.Europe,
                httpStack = OkHttpClient.Builder().addInterceptor { chain ->
                    val url = chain.request().url.newBuilder().scheme("http").host(StandInServer.HOST).port(server.settings.port).build()
                    chain.proceed(chain.request().newBuilder().url(url).build())
                }.build(),
            )
        }

        @BeforeClass
        @JvmStatic
        fun start() {
            server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, requireTerms = false))
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

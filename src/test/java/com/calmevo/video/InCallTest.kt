package com.calmevo.video

import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Conference
import com.calmevo.video_sdk.StandInClients
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.time.Duration

/** Base of the tests that connect alice and bob, and put them in a call, against a stand-in that requires no terms. */
@RunWith(RobolectricTestRunner::class)
abstract class InCallTest {

    private val collaborations = mutableListOf<Collaboration>()
    protected val scope = CoroutineScope(Dispatchers.Unconfined)

    /** The app is in the foreground: in the background a collaboration pauses once synchronized. */
    @Before
    fun foreground() = StandInClients.foreground()

    @After
    fun close() {
        scope.cancel()
        collaborations.forEach { it.disconnect(true) }
    }

    /** Alice calls Bob with [options] and Bob answers; both calls connected. */
    protected fun inACall(
        alice: Collaboration = connected("alice"),
        bob: Collaboration = connected("bob"),
        options: Conference.CreationOptions.() -> Unit = { preferredType = Call.PreferredType.audioOnly() },
    ): Pair<Call, Call> = StandInClients.inACall(alice, bob, "bob", options)

    protected fun connected(userId: String): Collaboration =
        StandInClients.connected(Collaboration.create(StandInClients.configuration(server)).also { collaborations += it }, server, userId)

    /** Runs the main looper, its clock going with the real one, until [value] gives something, for at most 20 s. */
    protected fun <T> waitFor(value: () -> T?): T = StandInClients.await(Duration.ofMillis(50), value)

    companion object {
        lateinit var server: StandInServer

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

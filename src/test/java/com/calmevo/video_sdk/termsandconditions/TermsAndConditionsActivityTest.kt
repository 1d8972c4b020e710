/*
 * Runs the terms activity over the DemoApplication's collaboration against a StandInServer that is
 * started once per class on a free port. Each test saves an app configuration pointing at that
 * server, connects a user the server lists, and waits until the collaboration asks for terms
 * agreement before it opens the activity. Agreeing must end with the collaboration and the
 * conversation connected and the activity finishing. Declining must mark the terms Declined and
 * finish the activity.
 */
package com.calmevo.video_sdk.termsandconditions

import com.calmevo.video_sdk.StandInClients
import android.os.Looper
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.demo_video_sdk.DemoApplication
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.State
import com.calmevo.video.Terms
import com.calmevo.video_sdk.ComposeScreen
import org.junit.After
import org.junit.Before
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

/** The sdk's terms screen on the host app's collaboration, for users of the stand-in who have not agreed the terms. */
@RunWith(RobolectricTestRunner::class)
class TermsAndConditionsActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as DemoApplication

    @Before
    fun setUp() {
        // The chat database and synchronization state are process-wide, so they are reset before
        // each test, and startProcess resets the process lifecycle singletons.
        StandInClients.freshChatState()
        StandInClients.startProcess()
    }

    @After
    fun close() = app.collaboration.disconnect(true)

    @Test
    fun agreeingConnectsAndCloses() {
        val screen = termsScreenFor("dave")
        assertTrue(screen.texts().containsAll(listOf("Personal data", "Your name, voice and picture are processed to run your calls.")))
        screen.click("Agree")
        waitFor { app.collaboration.state.value == State.Connected }
        waitFor { screen.activity.isFinishing }
        // The chat connects too; closed while its connect runs, its client would stay on the shared chat state.
        waitFor { app.collaboration.conversation.state.value == State.Connected }
    }

    @Test
    fun decliningDeclinesTheTermsAndCloses() {
        val screen = termsScreenFor("erin")
        // Read before declining; single() also asserts that the server requires exactly one terms
        // document.
        val terms = (app.collaboration.state.value as State.Connecting.TermsAgreementRequired).requiredTerms.single()
        screen.click("Decline")
        // Checked right after the click without waiting; click idles the looper, so the decline
        // must already be applied by then.
        assertEquals(Terms.State.Declined, terms.state.value)
        waitFor { screen.activity.isFinishing }
    }

    private fun termsScreenFor(userId: String): ComposeScreen {
        // The app configuration is pointed at this server's base URL before the connect below.
        AppConfiguration(appId = "demo-app", apiKey = "demo-key", demoBackendUrl = server.baseUrl).save(app)
        app.collaboration.connect(userId) { Result.success(server.directory.issueToken(userId).value) }
        waitFor { app.collaboration.state.value is State.Connecting.TermsAgreementRequired }
        // The activity is opened only once the state is TermsAgreementRequired, the state this
        // screen handles.
        return ComposeScreen(Robolectric.buildActivity(TermsAndConditionsActivity::class.java).setup().get())
    }

    /** Runs the main looper until [done], for at most 20 s. */
    private fun waitFor(done: () -> Boolean) {
        repeat(400) {
            // idle() runs only tasks that are already due, without moving the clock; the sleep
            // gives the network threads time to answer, so 400 rounds of 50 ms give about 20 s.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out: ${app.collaboration.state.value} ${app.collaboration.conversation.state.value}")
    }

    companion object {
        /**
         * ServerSocket(0) gets a free port from the system, and use closes the socket right away
         * so that the server can bind that port.
         */
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, users = listOf("dave", "erin")))

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

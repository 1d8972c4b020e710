/*
 * Checks TermsAndConditionsViewModel against a StandInServer, using a collaboration built from
 * StandInClients' configuration. A user who must agree terms connects, and the test confirms the
 * view model does not report connected while the conference waits for agreement. After agreeing it
 * waits for isConnected and for both the conference and the conversation to be Connected. It then
 * declines and expects isDeclined to be set at once.
 */
package com.calmevo.video_sdk.termsandconditions.viewmodel

import android.os.Looper
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.Collaboration
import com.calmevo.video.State
import com.calmevo.video_common_ui.CollaborationViewModel
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_sdk.StandInClients.await
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The terms screen's state (J8) against the stand-in, for a user who has not agreed the terms yet. */
@RunWith(RobolectricTestRunner::class)
class TermsAndConditionsViewModelTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own collaboration.
     */
    private val collaboration = Collaboration.create(configuration)

    /** The chat's process-wide state is left as a fresh process has it, and the app is in the foreground (else the SDK pauses once synchronized). */
    @Before
    fun setUp() {
        StandInClients.freshChatState()
        StandInClients.foreground()
    }

    @After
    fun close() = collaboration.disconnect(true)

    @Test
    fun connectedOnlyOnceNothingIsConnectingAndDeclineIsKept() {
        collaboration.connect("dave") { Result.success(server.directory.issueToken("dave").value) }
        // The safe cast yields null until the state is TermsAgreementRequired, so await keeps
        // polling until the required terms appear.
        val terms = await { (collaboration.state.value as? State.Connecting.TermsAgreementRequired)?.requiredTerms }
        // The view model receives the conference and conversation through this lambda, which
        // builds its configuration.
        val viewModel = TermsAndConditionsViewModel {
            CollaborationViewModel.Configuration(collaboration.conference, collaboration.conversation)
        }
        // Runs the looper for about a second, so that a view model reporting connected too early
        // would show up in the assertions below.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        // The conference state is passed as the failure message.
        assertTrue(collaboration.conference.state.value.toString(), collaboration.conference.state.value is State.Connecting.TermsAgreementRequired)
        assertFalse(viewModel.uiState.value.isConnected)

        terms.single().agree()
        // takeIf turns false into null, so await keeps waiting until isConnected is true.
        await { viewModel.uiState.value.isConnected.takeIf { it } }
        assertEquals(State.Connected, collaboration.conference.state.value)
        await { collaboration.conversation.state.value.takeIf { it == State.Connected } }

        viewModel.decline()
        // Asserted without waiting, so decline must set isDeclined before it returns.
        assertTrue(viewModel.uiState.value.isDeclined)
    }

    companion object {
        /**
         * The free port is found the same way as in the activity test; only "dave" is listed, as
         * the one user this test connects.
         */
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, users = listOf("dave")))

        private val configuration = StandInClients.configuration(server)

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

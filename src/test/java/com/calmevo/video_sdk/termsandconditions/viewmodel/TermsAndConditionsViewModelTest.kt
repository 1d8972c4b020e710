package com.calmevo.video_sdk.termsandconditions.viewmodel

import android.os.Looper
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.Collaboration
import com.calmevo.video.State
import com.calmevo.video.conversation.Chat
import com.calmevo.video.conversation.Conversation
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.configuration.Environment
import com.calmevo.video.configuration.Region
import com.calmevo.video_common_ui.CollaborationViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The terms screen's state (J8) against the stand-in, for a user who has not agreed the terms yet. */
@RunWith(RobolectricTestRunner::class)
class TermsAndConditionsViewModelTest {

    private val collaboration = Collaboration.create(configuration)

    @After
    fun close() = collaboration.disconnect(true)

    /**
     * The chat the screen watches. The collaboration's own chat does not connect against the
     * stand-in yet (its token reply is not read) and retries without end, Connecting but for a
     * moment after each failed round, so the test drives the chat's state itself.
     */
    private val chatState = MutableStateFlow<State>(State.Connecting)
    private val chat = object : Conversation {
        override val chats = MutableSharedFlow<List<Chat>>()
        override val state = chatState
        override fun create(userId: String) = Result.failure<Chat>(UnsupportedOperationException())
        override suspend fun fetch(count: Int) = Result.failure<List<Chat>>(UnsupportedOperationException())
    }

    @Test
    fun connectedOnlyOnceNothingIsConnectingAndDeclineIsKept() {
        collaboration.connect("dave") { Result.success(server.directory.issueToken("dave").value) }
        val terms = waitFor { (collaboration.state.value as? State.Connecting.TermsAgreementRequired)?.requiredTerms }
        val viewModel = TermsAndConditionsViewModel {
            CollaborationViewModel.Configuration(collaboration.conference, chat)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(collaboration.conference.state.value.toString(), collaboration.conference.state.value is State.Connecting.TermsAgreementRequired)
        assertFalse(viewModel.uiState.value.isConnected)

        terms.single().agree()
        waitFor { collaboration.conference.state.value.takeIf { it == State.Connected } }
        // The collaboration's own chat has taken its connect, so closing the collaboration stops it
        // rather than racing it (a chat connected just after its disconnect would keep running).
        waitFor { collaboration.conversation.state.value.takeIf { it is State.Connecting.AuthenticationAttempted || it is State.Connected || it is State.Disconnected.Error } }
        shadowOf(Looper.getMainLooper()).idle()
        // The conference is connected, the chat is still connecting.
        assertFalse(viewModel.uiState.value.isConnected)

        chatState.value = State.Disconnected.Error.Unknown("no chat")
        waitFor { viewModel.uiState.value.isConnected.takeIf { it } }

        viewModel.decline()
        assertTrue(viewModel.uiState.value.isDeclined)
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
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, users = listOf("dave")))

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

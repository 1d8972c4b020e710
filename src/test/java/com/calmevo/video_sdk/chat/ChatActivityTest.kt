package com.calmevo.video_sdk.chat

import com.calmevo.video_sdk.StandInClients
import android.content.Intent
import android.os.Looper
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.demo_video_sdk.DemoApplication
import com.calmevo.video.State
import com.calmevo.video.conversation.ChatStandIn
import com.calmevo.video_sdk.ComposeScreen
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sdk's chat screen on the host app's collaboration, against the stand-in; the other user is a plain chat socket. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as DemoApplication

    @Before
    fun setUp() {
        StandInClients.freshChatState()
        AppConfiguration(appId = "demo-app", apiKey = "demo-key", demoBackendUrl = ChatStandIn.server.baseUrl).save(app)
        // The app is in the foreground, or the SDK pauses once synchronized.
        StandInClients.startApp()
        app.collaboration.connect("chloe") { Result.success(ChatStandIn.server.directory.issueToken("chloe").value) }
        // The conversation connects through the facade.
        waitFor { app.collaboration.conversation.state.value == State.Connected }
    }

    @After
    fun tearDown() = app.collaboration.disconnect(true)

    @Test
    fun listsTheChatsMessagesAndSendsOneTheOtherUserReceives() {
        val dan = ChatStandIn.Peer("dan")
        dan.send(dan.openChatWith("chloe"), "hi chloe")
        val intent = Intent(app, ChatActivity::class.java).putExtra(ChatActivity.USER_ID, "dan")
        val screen = ComposeScreen(Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get())
        waitFor(screen) { "hi chloe" in screen.texts() }

        screen.type("hello dan")
        screen.click("Send")
        assertTrue(generateSequence { dan.next("channel:message:added").getString("messageBody") }.any { it == "hello dan" })
        waitFor(screen) { screen.texts().containsAll(listOf("dan", "hi chloe", "hello dan")) }
        dan.close()
    }

    /** Runs the main looper (drawing [screen]'s frames: Compose lays out new list items as it draws) until [done], for at most 20 s. */
    private fun waitFor(screen: ComposeScreen? = null, done: () -> Boolean) {
        repeat(400) {
            screen?.draw() ?: shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out: ${app.collaboration.state.value} ${app.collaboration.conversation.state.value}")
    }
}

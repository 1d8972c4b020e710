package com.calmevo.demo_video_sdk

import android.view.View
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.demo_video_sdk.LoginActivityTest.Companion.rows
import com.calmevo.demo_video_sdk.login.LoginActivity
import com.calmevo.demo_video_sdk.main.MainActivity
import com.calmevo.video.Collaboration
import com.calmevo.video.conference.Call
import com.calmevo.video.conversation.ChatStandIn
import com.calmevo.video_sdk.ComposeScreen
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_sdk.StandInClients.await
import com.calmevo.video_sdk.StandInClients.configuration
import com.calmevo.video_sdk.StandInClients.connected
import com.calmevo.video_sdk.chat.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app started as the README's start does, its content providers created: the process lifecycle follows its screens. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Read on each use and cast to DemoApplication to reach its collaboration.
     */
    private val app get() = RuntimeEnvironment.getApplication() as DemoApplication
    private val server = ChatStandIn.server
    private val clients = mutableListOf<Collaboration>()

    @After
    fun disconnect() {
        // Calls are ended first, then every extra client and the app's collaboration are
        // disconnected.
        clients.forEach { c -> c.conference.call.replayCache.forEach { it.end() } }
        (clients + app.collaboration).forEach { it.disconnect(true) }
    }

    @Test
    fun loggedInTheChatConnectsAndAnotherUsersCallRings() {
        StandInClients.freshChatState()
        AppConfiguration(appId = "demo-app", apiKey = "demo-key", demoBackendUrl = server.baseUrl).save(app)
        val walter = ChatStandIn.Peer("walter")
        // The message is sent before the process starts, so it must reach yann as chat history.
        walter.send(walter.openChatWith("yann"), "sent before yann logged in")
        StandInClients.startProcess()

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        await { login.login.loading.visibility == View.GONE }
        rows(login.login.listUsers).single { it.text == "yann" }.performClick()
        // MainActivity is built from the intent the login screen starts once a user is picked.
        val main = Robolectric.buildActivity(MainActivity::class.java, await { shadowOf(login).nextStartedActivity }).setup().get()
        await { main.main.loading.visibility == View.GONE }
        rows(main.main.contactsList).single { it.text == "walter" }.performClick()
        main.main.chat.performClick()
        val chat = ComposeScreen(Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get())
        // The Compose screen is redrawn on each check until the earlier message shows up.
        await { chat.draw(); "sent before yann logged in" in chat.texts() }
        chat.type("hello walter")
        chat.click("Send")
        // walter's events are read one by one until one carries the typed body; any stops at the
        // first match.
        assertTrue(generateSequence { walter.next("channel:message:added").getString("messageBody") }.any { it == "hello walter" })
        walter.close()

        val sybil = connected(Collaboration.create(configuration(server)).also { clients += it }, server, "sybil")
        sybil.conference.create(listOf("yann")).getOrThrow().connect()
        // The incoming call is the latest in yann's call replay cache; it is still Disconnected
        // while ringing, with sybil as creator.
        val ringing = await { app.collaboration.conference.call.replayCache.lastOrNull() }
        assertEquals(Call.State.Disconnected, ringing.state.value)
        assertEquals("sybil", ringing.participants.value.creator()?.userId)
    }
}

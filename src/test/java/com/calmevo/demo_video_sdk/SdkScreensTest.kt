package com.calmevo.demo_video_sdk

import android.content.Intent
import android.view.View
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.demo_video_sdk.LoginActivityTest.Companion.rows
import com.calmevo.demo_video_sdk.login.LoginActivity
import com.calmevo.demo_video_sdk.main.MainActivity
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_sdk.StandInClients.await
import com.calmevo.video_sdk.chat.ChatActivity
import com.calmevo.video_sdk.termsandconditions.TermsAndConditionsActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The demo app opens the sdk's terms and chat screens. */
@RunWith(RobolectricTestRunner::class)
class SdkScreensTest {

    /**
     * Read afresh on each use, cast to the demo app's own Application type so its collaboration
     * can be reached.
     */
    private val app get() = RuntimeEnvironment.getApplication() as DemoApplication

    @Before
    fun startProcess() = StandInClients.startProcess()

    @Test
    fun loggingInAsAUserWhoMustAgreeTermsOpensTheTermsScreen() {
        AppConfiguration(appId = "demo-app", apiKey = "demo-key", demoBackendUrl = server.baseUrl).save(app)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        await { activity.login.loading.visibility == View.GONE }
        // Dave has not agreed the terms, so picking him at login starts the terms screen.
        rows(activity.login.listUsers).single { it.text == "dave" }.performClick()
        // The wait returns the first intent the login screen starts once dave's connection has
        // been attempted.
        val started = await { shadowOf(activity).nextStartedActivity }
        assertEquals(TermsAndConditionsActivity::class.java.name, started.component!!.className)
        // The app's connection is dropped here so it does not outlive this test.
        app.collaboration.disconnect(true)
    }

    @Test
    fun theChatButtonOpensTheChatWithThePickedUser() {
        AppConfiguration(apiKey = "demo-key", demoBackendUrl = server.baseUrl).save(app)
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.USER_ID, "alice")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        await { activity.main.loading.visibility == View.GONE }
        // The chat button stays hidden until a contact is picked.
        assertEquals(View.GONE, activity.main.chat.visibility)
        rows(activity.main.contactsList).single { it.text == "dave" }.performClick()
        activity.main.chat.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        // The chat intent carries the picked contact's id, not the signed-in user's.
        assertEquals("dave", started.getStringExtra(ChatActivity.USER_ID))
    }

    companion object {
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, users = listOf("alice", "dave")))

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

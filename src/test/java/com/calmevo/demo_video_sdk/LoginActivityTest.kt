/*
 * Robolectric tests of LoginActivity against one StandInServer shared by the class, bound to a
 * free port and started and stopped around all tests. The process start runs before each test and
 * the app's collaboration is disconnected after each. Each test saves an AppConfiguration pointing
 * at the server, builds the login screen, waits for the user list and checks the rows laid out by
 * rows.
 */
package com.calmevo.demo_video_sdk

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.app_configuration.ConfigurationActivity
import com.calmevo.demo_video_sdk.login.LoginActivity
import com.calmevo.demo_video_sdk.main.MainActivity
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_sdk.StandInClients.await
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.HostAppInfo
import com.calmevo.video.State
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun startProcess() = StandInClients.startProcess()

    @Test
    fun listsTheDemoBackendsUsersAndPickingOneConnectsAsThatUser() {
        AppConfiguration(appId = "demo-app", apiKey = "demo-key", demoBackendUrl = server.baseUrl).save(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Once the screen is up, ContextRetainer holds the application context and HostAppInfo
        // describes this app.
        assertEquals(activity.applicationContext, ContextRetainer.context)
        assertEquals("Host/com.calmevo.demo_video_sdk/0", HostAppInfo.toString())
        assertEquals(activity.getString(R.string.login_title), activity.frame.info.text.toString())

        await { activity.login.loading.visibility == View.GONE }
        assertEquals(View.GONE, activity.login.noResults.visibility)
        assertEquals(listOf("alice", "bob", "carol"), rows(activity.login.listUsers).map { it.text.toString() })

        rows(activity.login.listUsers)[1].performClick()
        val started = await { shadowOf(activity).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("bob", started.getStringExtra(MainActivity.USER_ID))
        // The state is read right after the start is seen, so MainActivity is expected to start
        // only once bob is connected.
        assertEquals(State.Connected, collaboration().state.value)
        assertEquals("bob", collaboration().connectedUser.value?.userId)
    }

    @Test
    fun aRefusedLoginStaysOnTheLoginScreenWithTheErrorAndTheAppIdCorrectedOnTheConfigurationScreenIsUsedByTheNextLogin() {
        // The unknown app id does not stop the user list loading; it only makes the connection
        // fail.
        AppConfiguration(appId = "unknown-app", apiKey = "demo-key", demoBackendUrl = server.baseUrl).save(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        await { activity.login.loading.visibility == View.GONE }

        rows(activity.login.listUsers)[1].performClick()
        val error = await { collaboration().state.value as? State.Disconnected.Error }
        // The toast shows the error state's text, and the login screen starts nothing.
        assertEquals(activity.getString(R.string.login_error, error.toString()), await { ShadowToast.getTextOfLatestToast() })
        assertNull(shadowOf(activity).nextStartedActivity)

        val configuration = Robolectric.buildActivity(ConfigurationActivity::class.java).setup()
        configuration.get().binding.appId.value = "demo-app"
        // Pausing the configuration screen is enough to save the corrected app id.
        configuration.pause()

        // The same login screen is clicked again, so the configuration is read at login time.
        rows(activity.login.listUsers)[1].performClick()
        assertEquals(MainActivity::class.java.name, await { shadowOf(activity).nextStartedActivity }.component!!.className)
        assertEquals("bob", collaboration().connectedUser.value?.userId)
    }

    @After
    fun disconnect() = collaboration().disconnect(true)

    private fun collaboration() = (RuntimeEnvironment.getApplication() as DemoApplication).collaboration

    @Test
    fun aRefusedApiKeyShowsTheError() {
        // Only the API key is wrong; appId keeps AppConfiguration's default.
        AppConfiguration(apiKey = "wrong", demoBackendUrl = server.baseUrl).save(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        await { activity.login.loading.visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.login.noResults.visibility)
        // The refused user request shows its HTTP status in the no-results text and leaves the
        // list empty.
        assertEquals(activity.getString(R.string.users_error, "HTTP 401"), activity.login.noResults.text.toString())
        assertTrue(rows(activity.login.listUsers).isEmpty())
    }

    companion object {
        /**
         * Port 0 lets the system pick a free port, which is read and the probe socket closed
         * before the server binds it.
         */
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }))

        init {
            // bob's consent is recorded before the server starts; bob is the user every login in
            // these tests picks.
            server.directory.agreeTerms(server.directory.user("bob")!!, listOf("user_data_treatment_consent"))
        }

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()

        /** The rows a list shows, once laid out. */
        fun rows(list: RecyclerView): List<android.widget.TextView> {
            // The list is measured and laid out at a fixed 1000 by 2000 pixels so the RecyclerView
            // creates its row views; only rows fitting that height are returned, and each must
            // itself be a TextView.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 2000)
            return (0 until list.childCount).map { list.getChildAt(it) as android.widget.TextView }
        }
    }
}

package com.calmevo.demo_video_sdk

import android.content.Intent
import android.view.View
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.demo_video_sdk.LoginActivityTest.Companion.awaitMain
import com.calmevo.demo_video_sdk.LoginActivityTest.Companion.rows
import com.calmevo.demo_video_sdk.main.CallOptions
import com.calmevo.demo_video_sdk.main.CallOptionsDialog
import com.calmevo.demo_video_sdk.main.CallType
import com.calmevo.demo_video_sdk.main.MainActivity
import com.calmevo.demo_video_sdk.main.SelectedUsersAdapter
import com.calmevo.stubs.server.StandInServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(): MainActivity {
        AppConfiguration(apiKey = "demo-key", demoBackendUrl = server.baseUrl).save(RuntimeEnvironment.getApplication())
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.USER_ID, "alice")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        awaitMain { activity.main.loading.visibility == View.GONE }
        return activity
    }

    private fun chips(activity: MainActivity): List<String> {
        val adapter = activity.main.selectedUsersChipgroup.adapter as SelectedUsersAdapter
        return adapter.users.map { it.id }
    }

    @Test
    fun pickedContactsShowAsChipsAndAChipsCloseIconDropsIt() {
        val activity = start()
        val contacts = rows(activity.main.contactsList)
        assertEquals(listOf("bob", "carol"), contacts.map { it.text.toString() })
        assertEquals(View.GONE, activity.main.call.visibility)

        contacts[1].performClick()
        contacts[0].performClick()
        assertEquals(listOf("carol", "bob"), chips(activity))
        assertEquals(View.VISIBLE, activity.main.selectedUsersChipgroup.visibility)
        assertEquals(View.VISIBLE, activity.main.call.visibility)
        assertTrue(rows(activity.main.contactsList).all { it.isActivated })

        val chipList = activity.main.selectedUsersChipgroup
        chipList.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        chipList.layout(0, 0, 1000, 200)
        (chipList.getChildAt(0) as com.google.android.material.chip.Chip).performCloseIconClick()
        assertEquals(listOf("bob"), chips(activity))
        assertEquals(listOf(true, false), rows(activity.main.contactsList).map { it.isActivated })
    }

    @Test
    fun callOptionsSelectAndDeselectAllAndPickOneCallType() {
        val activity = start()
        var started: CallOptions? = null
        val dialog = CallOptionsDialog(activity) { started = it }
        dialog.show()
        assertEquals(listOf(false, false, true), dialog.types.map { it.callOptionsTitle.isChecked })

        dialog.binding.selectAllCallCapabilities.performClick()
        dialog.binding.selectAllCallOptions.performClick()
        dialog.binding.deselectAllCallOptions.performClick()
        assertTrue(dialog.types.all { it.content.callOptionsWhiteboard.isChecked && !it.content.callOptionsRecording.isChecked })

        dialog.types[0].callOptionsTitle.performClick()
        assertEquals(listOf(true, false, false), dialog.types.map { it.callOptionsTitle.isChecked })
        dialog.binding.action.performClick()
        assertEquals(CallOptions(CallType.AudioOnly, true, true, true, true, false, false, false), started)
    }

    companion object {
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }))

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

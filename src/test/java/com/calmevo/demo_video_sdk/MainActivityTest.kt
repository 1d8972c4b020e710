package com.calmevo.demo_video_sdk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.demo_video_sdk.LoginActivityTest.Companion.rows
import com.calmevo.demo_video_sdk.main.CallOptions
import com.calmevo.demo_video_sdk.main.CallOptionsDialog
import com.calmevo.demo_video_sdk.main.CallType
import com.calmevo.demo_video_sdk.main.MainActivity
import com.calmevo.demo_video_sdk.main.SelectedUsersAdapter
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.Collaboration
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Input
import com.calmevo.video_sdk.ComposeScreen
import com.calmevo.video_sdk.StandInClients.await
import com.calmevo.video_sdk.StandInClients.callTones
import com.calmevo.video_sdk.StandInClients.configuration
import com.calmevo.video_sdk.StandInClients.connected
import com.calmevo.video_sdk.StandInClients.startProcess
import com.calmevo.video_sdk.call.CallActivity
import org.junit.After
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
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(): MainActivity {
        startProcess()
        callTones()
        AppConfiguration(appId = "demo-app", apiKey = "demo-key", demoBackendUrl = server.baseUrl).save(RuntimeEnvironment.getApplication())
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.USER_ID, "alice")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The returned activity has its contacts loaded, because this wait ends only once the
        // loading indicator is gone.
        await { activity.main.loading.visibility == View.GONE }
        return activity
    }

    /**
     * Ids are read in the adapter's own order, so assertions on this list also check the order in
     * which users were picked.
     */
    private fun chips(activity: MainActivity): List<String> {
        val adapter = activity.main.selectedUsersChipgroup.adapter as SelectedUsersAdapter
        return adapter.users.map { it.id }
    }

    @Test
    fun pickedContactsShowAsChipsAndAChipsCloseIconDropsIt() {
        val activity = start()
        // The server's directory holds alice, bob and carol, and alice is the signed-in user, so
        // her own row is absent and bob comes first.
        val contacts = rows(activity.main.contactsList)
        assertEquals(listOf("bob", "carol"), contacts.map { it.text.toString() })
        // With nobody picked, the call button stays hidden.
        assertEquals(View.GONE, activity.main.call.visibility)

        // Carol is picked before bob, so the chips list carol first even though her row is second.
        contacts[1].performClick()
        contacts[0].performClick()
        assertEquals(listOf("carol", "bob"), chips(activity))
        assertEquals(View.VISIBLE, activity.main.selectedUsersChipgroup.visibility)
        assertEquals(View.VISIBLE, activity.main.call.visibility)
        assertTrue(rows(activity.main.contactsList).all { it.isActivated })

        val chipList = activity.main.selectedUsersChipgroup
        // The chip list is backed by an adapter, so its chip views come from a measure and layout
        // pass; 1000 by 200 pixels leaves room for both chips.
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
        // The dialog opens with three call types, and only the third is checked.
        assertEquals(listOf(false, false, true), dialog.types.map { it.callOptionsTitle.isChecked })

        dialog.binding.selectAllCallCapabilities.performClick()
        dialog.binding.selectAllCallOptions.performClick()
        dialog.binding.deselectAllCallOptions.performClick()
        // Whiteboard stays checked and recording ends cleared in every type: deselecting all
        // options undoes the options select but not the capabilities select before it.
        assertTrue(dialog.types.all { it.content.callOptionsWhiteboard.isChecked && !it.content.callOptionsRecording.isChecked })

        dialog.types[0].callOptionsTitle.performClick()
        // Checking one type's title unchecks the others, so one type is picked at a time.
        assertEquals(listOf(true, false, false), dialog.types.map { it.callOptionsTitle.isChecked })
        dialog.binding.action.performClick()
        // The action button passes the chosen options to the dialog's callback: AudioOnly from the
        // title click, with the flags the select and deselect clicks left.
        assertEquals(CallOptions(CallType.AudioOnly, true, true, true, true, false, false, false), started)
    }

    @Test
    fun anAudioCallToBobWhoAnswersAndTheOngoingCallLabelReturnsToIt() {
        val (activity, call) = callBob(audioOnly = true, feedback = true)
        assertEquals(Call.PreferredType.audioOnly(), call.preferredType.value)
        await { activity.main.ongoingCallLabel.visibility == View.VISIBLE }
        activity.main.ongoingCallLabel.performClick()
        // Clicking the ongoing-call label starts CallActivity again, carrying the FEEDBACK extra
        // that was chosen when the call was started.
        val reopened = shadowOf(activity).nextStartedActivity
        assertEquals(CallActivity::class.java.name, reopened.component!!.className)
        assertTrue(reopened.getBooleanExtra(CallActivity.FEEDBACK, false))
        call.end()
        // Once alice's call has ended, the label hides again.
        await { activity.main.ongoingCallLabel.visibility == View.GONE }
    }

    @Test
    fun aVideoCallToBobWhoAnswers() {
        // When no type is clicked, the dialog's default third type gives an audio-video call.
        assertEquals(Call.PreferredType.audioVideo(), callBob(audioOnly = false).second.preferredType.value)
    }

    @Test
    fun theBackCameraOptionTurnsTheCallsCameraToItsRearLens() {
        val app = RuntimeEnvironment.getApplication()
        // Microphone and camera are granted and declared, and two cameras are registered, id 0
        // facing front and id 1 facing back, both at full hardware level, so a rear lens exists to
        // be picked.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
        }
        val call = callBob(audioOnly = false, backCamera = true).second
        // The call screen starts and publishes the camera.
        Robolectric.buildActivity(CallActivity::class.java).setup()
        // singleOrNull gives null when there is no internal camera input or more than one, so the
        // wait is on one camera whose current lens is rear.
        await { call.inputs.availableInputs.value.filterIsInstance<Input.Video.Camera.Internal>().singleOrNull()?.currentLens?.value?.isRear }
    }

    @Test
    fun startingACallWhileAnotherIsOnShowsWhyItFailed() {
        val activity = start()
        // Alice starts a call to carol outside the UI, so a call is already on when the UI tries
        // to create another.
        val alice = connected((activity.application as DemoApplication).collaboration.also { clients += it }, server, "alice")
        alice.conference.create(listOf("carol")).getOrThrow().connect()
        rows(activity.main.contactsList)[0].performClick()
        activity.main.call.performClick()
        // Confirming the options dialog tries the second call, which is refused with this toast.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action)!!.performClick()
        assertEquals("You can't create a call. Please end the current call first.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bobsCallOpensTheRingingScreenWhereAliceAnswersAndThenDeclines() {
        val activity = start()
        // Alice is on the app's own Collaboration, which the activity watches, while bob is a
        // separate client built from the server's configuration.
        connected((activity.application as DemoApplication).collaboration.also { clients += it }, server, "alice")
        val bob = connected(Collaboration.create(configuration(server)).also { clients += it }, server, "bob")
        // The same activity takes two calls from bob in turn: the first is answered, the second
        // declined.
        for (answer in listOf(true, false)) {
            val call = bob.conference.create(listOf("alice")).getOrThrow().also { it.connect() }
            // The call screen's own permission requests are started activities too.
            val started = await { shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == CallActivity::class.java.name } }
            assertEquals(View.VISIBLE, activity.main.ongoingCallLabel.visibility)
            val screen = ComposeScreen(Robolectric.buildActivity(CallActivity::class.java, started).setup().get())
            await { screen.idle(); "Incoming call" in screen.texts() }
            screen.click(if (answer) "Answer" else "Decline")
            if (answer) {
                // Answering counts as done only when the screen shows the call in progress and
                // bob's side of the call is Connected.
                await { screen.idle(); "Call in progress" in screen.texts() && call.state.value == Call.State.Connected }
                call.end()
            } else assertEquals(Call.State.Disconnected.Ended.Declined, await { call.state.value as? Call.State.Disconnected.Ended })
            // Each round waits for the call screen to finish, so the next round's started intent
            // belongs to the next call.
            await { screen.idle(); screen.activity.isFinishing }
        }
    }

    /** Alice picks bob and starts a call from the call options (asking for [feedback], the [backCamera]); bob, a second client, answers. */
    private fun callBob(audioOnly: Boolean, feedback: Boolean = false, backCamera: Boolean = false): Pair<MainActivity, Call> {
        val activity = start()
        val alice = connected((activity.application as DemoApplication).collaboration.also { clients += it }, server, "alice")
        val bob = connected(Collaboration.create(configuration(server)).also { clients += it }, server, "bob")
        rows(activity.main.contactsList)[0].performClick()
        activity.main.call.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Children of the options group follow the dialog's call types; clicking child 0's title
        // picks the audio-only type.
        if (audioOnly) dialog.findViewById<ViewGroup>(R.id.options)!!.getChildAt(0).findViewById<View>(R.id.call_options_title)!!.performClick()
        // Feedback is ticked in the type being used: child 0 for audio-only, otherwise child 2,
        // the type checked by default.
        if (feedback) dialog.findViewById<ViewGroup>(R.id.options)!!.getChildAt(if (audioOnly) 0 else 2).findViewById<View>(R.id.call_options_feedback)!!.performClick()
        // The back-camera box is taken from child 2, the default type used for video calls.
        if (backCamera) dialog.findViewById<ViewGroup>(R.id.options)!!.getChildAt(2).findViewById<View>(R.id.call_options_back_camera)!!.performClick()
        dialog.findViewById<View>(R.id.action)!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component!!.className)
        // The extra on the started CallActivity matches whether feedback was ticked.
        assertEquals(feedback, started.getBooleanExtra(CallActivity.FEEDBACK, false))
        // Bob answers by connecting the first call his client receives.
        await { bob.conference.call.replayCache.firstOrNull() }.connect()
        // single() makes the test fail if alice's client holds anything but exactly one call.
        val call = alice.conference.call.replayCache.single()
        await { call.state.value == Call.State.Connected }
        return activity to call
    }

    /**
     * A fresh test instance gets a fresh list; everything in it is ended and disconnected by
     * disconnect().
     */
    private val clients = mutableListOf<Collaboration>()

    @After
    fun disconnect() {
        // Ended calls release their camera and microphone, which would stay started for later tests.
        clients.forEach { c -> c.conference.call.replayCache.forEach { it.end() } }
        // Idling the main looper runs the work posted by end() before the clients disconnect.
        shadowOf(Looper.getMainLooper()).idle()
        clients.forEach { it.disconnect(true) }
    }

    companion object {
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }))

        init {
            // Runs once at class load, before any test: the !! throws if either user is missing
            // from the directory.
            listOf("alice", "bob").forEach { server.directory.agreeTerms(server.directory.user(it)!!, listOf("user_data_treatment_consent")) }
        }

        /**
         * Inside the test methods, start() resolves to the instance helper, not to this one, which
         * only starts the server.
         */
        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

/*
 * Runs CallActivity in Robolectric against a local server, with two clients in one JVM: the demo
 * application's own collaboration, connected as the host user, and a separate client for bob. Each
 * test sets up a call between them through the conference API and opens a screen with callScreen.
 * It then polls with await, idling the screen each time, until the expected texts, call states or
 * call sounds appear. The server is started once for the class on a free port, with carol's camera
 * restricted and every user's terms agreed. Before each test the app's configuration points at
 * that server, and after each test the screens, calls and clients are closed in a fixed order.
 */
package com.calmevo.video_sdk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.os.Looper
import androidx.core.net.toUri
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.demo_video_sdk.DemoApplication
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.Collaboration
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.internal.comm_center.call.ParticipantMuted
import com.calmevo.video.conference.internal.core_av.me.inputs.AudioInput
import com.calmevo.video.sharedfolder.internal.CallSharedFolder
import com.calmevo.video.sharedfolder.internal.FileUpload
import com.calmevo.video_extension_external_camera.UsbCameraTest
import com.calmevo.video_sdk.StandInClients.await
import com.calmevo.video_sdk.StandInClients.callTones
import com.calmevo.video_sdk.StandInClients.configuration
import com.calmevo.video_sdk.StandInClients.connected
import com.calmevo.video_sdk.StandInClients.startApp
import com.calmevo.video_sdk.call.CallActivity
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.session.AudioCallSessionState
import com.privator.android_audiosession.sounds.CallSound
import com.privator.android_audiosession.sounds.player.RingtoneSoundPlayer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** Issues 13/14: the call activity shows the host's current call (alice) with bob as a second client. */
@RunWith(RobolectricTestRunner::class)
class CallActivityTest {

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as DemoApplication
    private lateinit var bob: Collaboration

    @Before
    fun connectBob() {
        // Saved before startApp, so the app starts configured with this server's app id, key and
        // URL.
        AppConfiguration(appId = server.settings.appId, apiKey = server.settings.apiKey, demoBackendUrl = server.baseUrl).save(app)
        startApp()
        callTones()
        // bob gets his own Collaboration built from the server's configuration, separate from the
        // app's.
        bob = connected(Collaboration.create(configuration(server)), server, "bob")
    }

    /**
     * Every activity controller built by callScreen, kept so that disconnect can close them all.
     */
    private val screens = mutableListOf<ActivityController<CallActivity>>()

    /** The call screens are closed first, so no frame of theirs is left pending for the next test. */
    @After
    fun disconnect() {
        screens.forEach { it.pause().stop().destroy() }
        // Ended calls release their camera and microphone, which would stay started for later tests.
        listOf(app.collaboration, bob).forEach { c -> c.conference.call.replayCache.forEach { it.end() } }
        // Idling lets the ended calls and the screen teardown run before either client
        // disconnects.
        shadowOf(Looper.getMainLooper()).idle()
        app.collaboration.disconnect(true)
        bob.disconnect(true)
    }

    @Test
    fun anIncomingCallRingsAndAnsweringConnectsIt() {
        val alice = hostConnected()
        bob.conference.create(listOf("alice")).getOrThrow().connect()
        // Waits until the incoming call has reached the host's client before the screen that shows
        // it is built.
        await { alice.conference.call.replayCache.firstOrNull() }
        val screen = callScreen()
        await { screen.idle(); "Incoming call" in screen.texts() }
        screen.click("Answer")
        await { screen.idle(); "Call in progress" in screen.texts() }
    }

    @Test
    fun myOutgoingCallDials() {
        val alice = hostConnected()
        alice.conference.create(listOf("bob")).getOrThrow().connect()
        val screen = callScreen()
        await { screen.idle(); "Calling…" in screen.texts() }
    }

    @Test
    fun myCallDialsUntilAnsweredEndingItPlaysTheEndedToneOnceAndAnIncomingCallRings() {
        val alice = hostConnected()
        val call = alice.conference.create(listOf("bob")).getOrThrow().also { it.connect() }
        val screen = callScreen()
        // The dialing tone must be playing before bob answers; after that, the connected state and
        // silence are awaited together.
        await { screen.idle(); CallSound.Dialing.isPlaying() }
        await { bob.conference.call.replayCache.firstOrNull() }.connect()
        await { screen.idle(); call.state.value == Call.State.Connected && !CallSound.isPlaying() }
        screen.click("End call")
        await { screen.idle(); CallSound.Ended.isPlaying() }
        // Two seconds of looper time pass, and the ended tone must have stopped by then, so it
        // played once rather than repeating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(CallSound.isPlaying())

        bob.conference.create(listOf("alice")).getOrThrow().connect()
        // The newest call other than the ended one is bob's new incoming call; a fresh screen for
        // it must play a ringtone.
        await { alice.conference.call.replayCache.lastOrNull()?.takeIf { it != call } }
        val ringing = callScreen()
        await { ringing.idle(); CallSound.currentSoundPlayer is RingtoneSoundPlayer }
    }

    @Test
    fun theConnectedCallShowsMyStreamAndEndCallEndsItAndTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val alice = hostConnected()
        // Audio only, with the microphone permission and feature granted above, so the screen can
        // show my stream with a Mute control.
        val call = alice.conference.create(listOf("bob")) { preferredType = Call.PreferredType.audioOnly() }.getOrThrow()
        call.connect()
        val answered = await { bob.conference.call.replayCache.firstOrNull() }.also { it.connect() }
        val screen = callScreen()
        await { screen.idle(); "You" in screen.texts() && "Mute" in screen.texts() }
        screen.click("End call")
        // Ending from the screen both ends the host's call and finishes the activity; bob's
        // answered call must end as well.
        await { screen.idle(); call.state.value is Call.State.Disconnected.Ended && screen.activity.isFinishing }
        await { answered.state.value as? Call.State.Disconnected.Ended }
    }

    @Test
    fun aVideoCallSendsMyCameraAndMicAndTheTogglesTurnThemOff() {
        val screen = videoCall("alice")
        // The labels name the next action, so after both toggles they read "Camera on" and
        // "Unmute".
        await { screen.idle(); screen.texts().containsAll(listOf("Camera off", "Mute")) }
        screen.click("Camera off")
        screen.click("Mute")
        await { screen.idle(); screen.texts().containsAll(listOf("Camera on", "Unmute")) }
    }

    @Test
    fun aUserWhoseCameraIsRestrictedIsToldSoInAVideoCall() {
        // carol is in the server's cameraRestricted list, set in the companion object.
        val screen = videoCall("carol")
        await { screen.idle(); "The camera is not allowed in this call" in screen.texts() }
    }

    @Test
    fun theFileShareListShowsItsEmptyStateThenTheFileBobShares() {
        val alice = hostConnected()
        alice.conference.create(listOf("bob")) { preferredType = Call.PreferredType.audioOnly() }.getOrThrow().connect()
        val answered = await { bob.conference.call.replayCache.firstOrNull() }.also { it.connect() }
        val screen = callScreen()
        await { screen.idle(); "Files" in screen.texts() }
        screen.click("Files")
        await { screen.idle(); "No files shared yet" in screen.texts() }
        // The file is added straight into the list of bob's shared folder, as an upload with bob's
        // participant as its sender.
        val notes = File(app.filesDir, "notes.txt").apply { writeText("agenda") }
        (answered.sharedFolder as CallSharedFolder).files.value += FileUpload(uri = notes.toUri(), size = notes.length(), sender = answered.participants.value.me!!, name = "notes.txt")
        // zipWithNext pairs each text with the one after it, so the file name must be directly
        // followed by the sender's user id.
        await { screen.idle(); ("notes.txt" to "bob") in screen.texts().zipWithNext() && "No files shared yet" !in screen.texts() }
    }

    /** Started with feedback, the screen of an ended call asks for a rating, which the server gets; close finishes it. */
    @Test
    fun aVoteOnTheEndedCallRatesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val alice = hostConnected()
        alice.conference.create(listOf("bob")) { preferredType = Call.PreferredType.audioOnly() }.getOrThrow().connect()
        await { bob.conference.call.replayCache.firstOrNull() }.connect()
        val screen = callScreen(feedback = true)
        await { screen.idle(); "Call in progress" in screen.texts() }
        screen.click("End call")
        await { screen.idle(); "How was the call?" in screen.texts() }
        screen.click("4 of 5")
        screen.type("Clear sound")
        screen.click("Vote")
        // The ratings list is read under its own lock, and the vote is found by its message.
        val rating = await { synchronized(server.calls.ratings) { server.calls.ratings.firstOrNull { it["message"] == "Clear sound" } } }
        assertEquals(4, rating["rating"])
        await { screen.idle(); "Thank you for your feedback" in screen.texts() }
        screen.click("Close")
        assertTrue(screen.activity.isFinishing)
    }

    /** The call screen routes the audio; during a phone call, picking another output is refused and told. */
    @Test
    fun anAudioOutputRefusedDuringAPhoneCallIsTold() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        app.getSystemService(AudioManager::class.java)!!.mode = AudioManager.MODE_IN_CALL
        val screen = videoCall("alice")
        val session = AudioCallSession.instance
        // Waits until the session the screen started is running with its two outputs listed.
        await { screen.idle(); session.audioSessionState == AudioCallSessionState.RUNNING && session.getAvailableAudioOutputDevices.size == 2 }
        // Picks any listed output other than the current one; with the phone call mode set above,
        // the switch is refused.
        session.changeAudioOutputDevice(session.getAvailableAudioOutputDevices.first { it != session.currentAudioOutputDevice })
        await { screen.idle(); "The audio output can't be changed during a phone call" in screen.texts() }
    }

    /** Issue 20: USB webcams plugged in and out of a video call are told, also after an admin mute; a second one is found again. */
    @Test
    fun usbCamerasPluggedInAndOutAreToldAlsoAfterAnAdminMute() {
        val screen = videoCall("alice")
        val call = app.collaboration.conference.call.replayCache.last()
        // The first audio input once the call lists one; its events are what the screen reacts to.
        val microphone = await { screen.idle(); call.inputs.availableInputs.value.filterIsInstance<AudioInput>().firstOrNull() }
        // Bob's admin mute, handed to my microphone as the call's mute handler does (the server's would find my
        // stream only by chance: bob's SDK client in this JVM shares and rewrites the map of my published streams).
        microphone.events.tryEmit(ParticipantMuted(call.participants.value.others.first { it.userId == "bob" }))
        await { screen.idle(); "bob muted you" in screen.texts() }
        // Reuses the USB camera test's device builder; its product string gives the name shown in
        // the message.
        val first = UsbCameraTest.device("/dev/bus/usb/001/004")
        plug(first, attached = true)
        await { screen.idle(); "USB camera Acme Cam connected" in screen.texts() }
        plug(first, attached = false)
        await { screen.idle(); "USB camera disconnected" in screen.texts() }
        // A second device, at another path and with another product name.
        plug(UsbCameraTest.device("/dev/bus/usb/001/005", product = "Acme Cam 2"), attached = true)
        await { screen.idle(); "USB camera Acme Cam 2 connected" in screen.texts() }
    }

    /** The system's broadcast of [device] plugged in or out. */
    private fun plug(device: UsbDevice, attached: Boolean) {
        val usbManager = shadowOf(app.getSystemService(UsbManager::class.java))
        // Attached without permission, as in UsbCameraTest, before the broadcast that announces
        // it.
        if (attached) usbManager.addOrUpdateUsbDevice(device, false) else usbManager.removeUsbDevice(device)
        app.sendBroadcast(Intent(if (attached) UsbManager.ACTION_USB_DEVICE_ATTACHED else UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** [userId], the host's user, calls bob in a video call with camera and microphone granted; bob answers. */
    private fun videoCall(userId: String): ComposeScreen {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val me = hostConnected(userId)
        me.conference.create(listOf("bob")) { preferredType = Call.PreferredType.audioVideo() }.getOrThrow().connect()
        await { bob.conference.call.replayCache.firstOrNull() }.connect()
        return callScreen()
    }

    /**
     * Connects the demo app's own collaboration as userId, which defaults to alice.
     */
    private fun hostConnected(userId: String = "alice"): Collaboration = connected(app.collaboration, server, userId)

    /**
     * Each controller is added to screens before setup, so disconnect closes it even if a later
     * step fails.
     */
    private fun callScreen(feedback: Boolean = false) = ComposeScreen(
        Robolectric.buildActivity(CallActivity::class.java, Intent(app, CallActivity::class.java).putExtra(CallActivity.FEEDBACK, feedback))
            .also { screens += it }.setup().get()
    )

    companion object {
        // Port 0 makes the system pick a free port, which is read and released before the server
        // uses it; carol is the user whose camera is restricted.
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }, cameraRestricted = listOf("carol")))

        init {
            // Each of the three users is recorded as having agreed to the data treatment consent
            // before any client connects.
            listOf("alice", "bob", "carol").forEach { server.directory.agreeTerms(server.directory.user(it)!!, listOf("user_data_treatment_consent")) }
        }

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}

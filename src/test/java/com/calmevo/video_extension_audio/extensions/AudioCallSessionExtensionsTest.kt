/*
 * Drives the process-wide AudioCallSession and some of its parts under Robolectric: a wired
 * headset monitor with its registry, and the Bluetooth router. It fakes system features,
 * permissions, broadcasts and Bluetooth shadows, then reads back what the session reported into
 * fields of the test. start() registers callbacks that store the current device, the device list
 * with an update count, and each routing failure. Every change is followed by idling the main
 * looper, where broadcasts are delivered. Each test begins with telephony and audio output on and
 * the nearby devices permission denied, and tearDown disposes the session and its observers.
 */
package com.calmevo.video_extension_audio.extensions

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import com.calmevo.video_utils.ContextRetainer
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.wired_headset.WiredHeadsetAudioOutputMonitor
import com.privator.android_audiosession.registry.AudioOutputDeviceMonitorRegistryUpdater
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistry
import com.privator.android_audiosession.router.AnotherRoutingInProgressException
import com.privator.android_audiosession.router.BluetoothRoutingException
import com.privator.android_audiosession.router.RoutingException
import com.privator.android_audiosession.router.bluetooth.ApiAwareBluetoothAudioOutputRouter
import com.privator.android_audiosession.router.SystemCallRoutingException
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.session.BluetoothNearbyDevicesPermissionObserver
import com.privator.android_audiosession.session.AudioCallSessionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AudioCallSessionExtensionsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(AudioManager::class.java)!!
    /**
     * A shared instance, not one per test, which is why tearDown disposes it and removes its
     * observers each time.
     */
    private val session = AudioCallSession.instance
    /**
     * Last device passed to onCurrentDeviceUpdated; null until the session reports one.
     */
    private var current: AudioOutputDevice? = null
    private var devices = listOf<AudioOutputDevice>()
    private var listUpdates = 0
    /**
     * Each failed routing, as the device that was asked for and the exception; the tests expect
     * exactly one, read with single().
     */
    private val failures = mutableListOf<Pair<AudioOutputDevice, RoutingException>>()

    @Before
    fun setUp() {
        ContextRetainer().create(app)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        // Denied by default; only the Bluetooth tests grant it, through connectBluetoothHeadset or
        // directly.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun tearDown() {
        session.disposeAndRemoveObservers()
        idle()
    }

    /**
     * Runs everything queued on the main looper, so sent broadcasts and the session's reactions to
     * them happen before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start() {
        session.startWithDefaults(
            onCurrentDeviceUpdated = { current = it },
            onDeviceConnectionFailed = { device, error -> failures += device to error },
            onDevicesListUpdated = { devices = it; listUpdates++ }
        )
        idle()
    }

    private fun plugWiredHeadset(state: Int) {
        // The "state" extra is 1 for plugged in and 0 for unplugged, as the tests below pass it.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state))
        idle()
    }

    /** A Bluetooth headset connected to the headset profile, with the nearby devices permission */
    private fun connectBluetoothHeadset(): BluetoothDevice {
        // Granted before the tests call start(), so the session starts with both the permission
        // and a headset already on the headset profile.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // This address becomes the Bluetooth output's identifier, as the test below checks against
        // device.address.
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Headset")
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(headset).addConnectedDevice(device)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        return device
    }

    private fun scoConnected() {
        // Reports the SCO audio link as connected; the Bluetooth tests send it after picking a
        // headset and before checking the current device.
        app.sendBroadcast(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED))
        idle()
    }

    @Test
    fun startWithDefaultsListsEarpieceAndLoudspeakerAndRoutesToTheLoudspeaker() {
        start()
        assertEquals(AudioCallSessionState.RUNNING, session.audioSessionState)
        // Listed order is loudspeaker, then earpiece; the default route is the loudspeaker, which
        // turns the speakerphone on.
        assertEquals(listOf(AudioOutputDevice.Loudspeaker(), AudioOutputDevice.Earpiece()), devices)
        assertEquals(AudioOutputDevice.Loudspeaker(), current)
        assertTrue(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun startingWithoutADefaultOutputDeviceRunsTheSession() {
        // With no default output device, no first route is asked for, yet the session still runs
        // and fills the device list.
        session.startWithDefaults(onDevicesListUpdated = { devices = it }, defaultAudioOutputDevice = null)
        idle()
        assertEquals(AudioCallSessionState.RUNNING, session.audioSessionState)
        assertEquals(listOf(AudioOutputDevice.Loudspeaker(), AudioOutputDevice.Earpiece()), devices)
    }

    @Test
    fun pickingTheEarpieceRoutesTheAudioToIt() {
        start()
        session.changeAudioOutputDevice(AudioOutputDevice.Earpiece())
        idle()
        assertEquals(AudioOutputDevice.Earpiece(), current)
        assertEquals(AudioOutputDevice.Earpiece(), session.currentAudioOutputDevice)
        assertFalse(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun pluggingAWiredHeadsetReroutesToItAndUnpluggingReturns() {
        start()
        // A plugged headset goes to the head of the list and takes the route; unplugging removes
        // it and routes back to the loudspeaker.
        plugWiredHeadset(1)
        assertEquals(AudioOutputDevice.WiredHeadset(), current)
        assertEquals(AudioOutputDevice.WiredHeadset(), devices.first())
        assertFalse(audioManager.isSpeakerphoneOn)

        plugWiredHeadset(0)
        assertEquals(AudioOutputDevice.Loudspeaker(), current)
        assertEquals(listOf(AudioOutputDevice.Loudspeaker(), AudioOutputDevice.Earpiece()), devices)
        assertTrue(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun aWiredHeadsetUnpluggedWhileTheMonitorIsStoppedIsGoneWhenItStartsAgain() {
        // Built by hand, without the session. A sticky broadcast is still delivered to a receiver
        // registered later, so each monitor start reads the last plug state.
        val registry = AudioOutputDeviceRegistry()
        val monitor = WiredHeadsetAudioOutputMonitor(app)
        AudioOutputDeviceMonitorRegistryUpdater(monitor, registry).bind()
        app.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        monitor.start()
        idle()
        monitor.stop()
        // Unplugged while the monitor is stopped: the restart must read this sticky state and drop
        // the headset, which leaves the registry empty.
        app.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        monitor.start()
        idle()
        monitor.stop()
        assertEquals(listOf<AudioOutputDevice>(), registry.items)
    }

    @Test
    fun aConnectedBluetoothHeadsetAppearsAndCanBePicked() {
        val device = connectBluetoothHeadset()
        start()
        // The headset was connected before start, so it is the first device listed.
        val bluetooth = devices.first() as AudioOutputDevice.Bluetooth
        assertEquals(device.address, bluetooth.identifier)
        assertEquals("Headset", bluetooth.name)

        // Moving to the earpiece first makes the later pick a switch away from a non-Bluetooth
        // route.
        session.changeAudioOutputDevice(AudioOutputDevice.Earpiece())
        idle()
        assertEquals(AudioOutputDevice.Earpiece(), current)

        session.changeAudioOutputDevice(bluetooth)
        idle()
        scoConnected()
        assertEquals(bluetooth, current)
        // Once SCO connects, the reported current device carries the playing-audio status.
        assertEquals(AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.PLAYING_AUDIO, (current as AudioOutputDevice.Bluetooth).bluetoothConnectionStatus)
    }

    @Test
    fun pickingABluetoothHeadsetThatIsNotFoundFails() {
        connectBluetoothHeadset()
        start()
        // SCO is reported connected before the pick; the next test skips this step and gets a
        // different failure for the same address.
        scoConnected()
        // No connected device has this address, so the failure is reported for it with a Bluetooth
        // routing exception.
        session.changeAudioOutputDevice(AudioOutputDevice.Bluetooth("AA:BB:CC:DD:EE:FF"))
        idle()
        assertEquals(AudioOutputDevice.Bluetooth("AA:BB:CC:DD:EE:FF"), failures.single().first)
        assertTrue(failures.single().second is BluetoothRoutingException)
    }

    @Test
    fun pickingAnotherBluetoothHeadsetWhileOneIsConnectingFails() {
        connectBluetoothHeadset()
        start()
        // Same unknown address without the SCO broadcast: the failure is that another routing is
        // in progress.
        session.changeAudioOutputDevice(AudioOutputDevice.Bluetooth("AA:BB:CC:DD:EE:FF"))
        idle()
        assertTrue(failures.single().second is AnotherRoutingInProgressException)
    }

    @Test
    fun aBluetoothHeadsetCanBePickedAfterTheNearbyDevicesPermissionIsGrantedAndRevoked() {
        start()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        BluetoothNearbyDevicesPermissionObserver.hasNearbyDevicesPermission
        idle()
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        BluetoothNearbyDevicesPermissionObserver.hasNearbyDevicesPermission
        idle()
        // The adapter is enabled only after the permission has been granted and then revoked; the
        // pick of "bluetooth" must still become current once SCO connects.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        session.changeAudioOutputDevice(AudioOutputDevice.Bluetooth("bluetooth"))
        idle()
        scoConnected()
        assertEquals(AudioOutputDevice.Bluetooth("bluetooth"), current)
    }

    @Test
    fun aDisposedBluetoothRouterBuildsNoRouterWhenThePermissionChanges() {
        // Created and disposed on its own; the number of registered receivers after dispose must
        // stay the same when the permission later changes.
        val router = ApiAwareBluetoothAudioOutputRouter(app)
        idle()
        router.dispose()
        val receivers = shadowOf(app).registeredReceivers.size
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        BluetoothNearbyDevicesPermissionObserver.hasNearbyDevicesPermission
        idle()
        assertEquals(receivers, shadowOf(app).registeredReceivers.size)
    }

    @Test
    fun routingIsRefusedDuringAPhoneCall() {
        // The phone call mode is set before start, so picking the earpiece fails with a system
        // call exception and the current device stays None.
        audioManager.mode = AudioManager.MODE_IN_CALL
        start()
        session.changeAudioOutputDevice(AudioOutputDevice.Earpiece())
        idle()
        assertEquals(AudioOutputDevice.Earpiece(), failures.single().first)
        assertTrue(failures.single().second is SystemCallRoutingException)
        assertEquals(AudioOutputDevice.None(), session.currentAudioOutputDevice)
    }

    @Test
    fun disposeStopsTheSessionAndRemovesTheObservers() {
        start()
        session.disposeAndRemoveObservers()
        idle()
        val updatesBefore = listUpdates
        assertEquals(AudioCallSessionState.STOPPED, session.audioSessionState)
        assertEquals(listOf<AudioOutputDevice>(), session.getAvailableAudioOutputDevices)
        // Dispose clears the updater, so the later plug broadcast must not reach the list
        // callback, as the unchanged update count shows.
        assertEquals(null, audioCallSessionDeviceUpdater)

        plugWiredHeadset(1)
        assertEquals(updatesBefore, listUpdates)
        var registered = true
        // The observers are reported through a callback, and the looper is idled before the flag
        // is checked so that callback has run.
        audioCallSessionObservers.getObservers { registered = it.isNotEmpty() }
        idle()
        assertFalse(registered)
    }
}

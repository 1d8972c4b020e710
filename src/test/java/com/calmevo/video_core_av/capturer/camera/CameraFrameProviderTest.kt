/*
 * Adds two shadow cameras at full hardware level, id "0" facing front and "1" facing back. It then
 * checks that a camera capturer sorts them into front and back feeders and starts on the front
 * one. It also checks that the capturer switches to the back one with a feeder-change callback,
 * and that it picks a default quality when no formats are known. The @Before step first stops any
 * provider left started, since get() returns a shared one.
 */
package com.calmevo.video_core_av.capturer.camera

import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.calmevo.video_core_av.Events
import com.calmevo.video_core_av.capturer.capturer
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.capturer.video.provider.stop
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraFeederChangeListener
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraVideoFeeder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** A camera capturer on a device with a front and a back camera (J3 camera, J4). */
@RunWith(RobolectricTestRunner::class)
class CameraFrameProviderTest {

    @Before
    fun cameras() {
        val context = RuntimeEnvironment.getApplication()
        // A camera left started by an earlier test class in this JVM would be shared by get(), with the
        // cameras of that test's application.
        CameraFrameProvider.get(context).takeIf { it.state == FrameProvider.State.STARTED }?.stop()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val manager = context.getSystemService(CameraManager::class.java)
        // The ids are strings, as CameraManager reports them, and the assertions below match
        // feeders by these ids.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
            )
            shadowOf(manager).addCamera(id, characteristics)
        }
    }

    @Test
    fun cameraCapturerStartsOnTheFrontCameraAndSwitchesToTheBackOne() {
        val capturer = capturer { video = camera() }
        capturer.start()
        val provider = capturer.video!!.frameProvider as CameraFrameProvider
        assertEquals(listOf("0"), provider.frontCameraFeeders.map { it.device })
        assertEquals(listOf("1"), provider.backCameraFeeders.map { it.device })
        assertEquals("0", provider.currentCameraFeeder.device)

        val events = Events()
        // The switch is reported through the listener. await runs the main looper until
        // onFeederChanged arrives, carrying the back feeder and true.
        provider.switchVideoFeeder(events.observer<CameraFeederChangeListener>())
        assertEquals(listOf(CameraVideoFeeder.BACK_CAMERA("1", emptyList()), true), events.await("onFeederChanged"))
        assertEquals("1", provider.currentCameraFeeder.device)
        // Without known formats the nearest quality is the default one, at most at the asked rate.
        assertEquals(FrameQuality(640, 480, 15), provider.getNearestCaptureQualitySupported(FrameQuality(1280, 720, 15)))
        capturer.destroy()
    }
}

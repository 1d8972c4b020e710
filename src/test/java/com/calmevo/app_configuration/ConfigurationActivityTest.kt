/*
 * Robolectric tests for the configuration screens drive ConfigurationActivity,
 * MockUserDetailsSettingsActivity and QRConfigurationActivity through their bindings and check
 * what AppConfiguration.load reads back. Each test edits or saves on one screen, then loads the
 * configuration or builds another screen to see the result. The QR test calls process directly
 * with frames drawn by qrFrame instead of using the camera.
 */
package com.calmevo.app_configuration

import android.Manifest
import android.graphics.ImageFormat
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.otaliastudios.cameraview.engine.offset.Angles
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.size.Size
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigurationActivityTest {

    @Test
    fun leavingTheScreenSavesItsValuesAndTheNextOneShowsThem() {
        val screen = Robolectric.buildActivity(ConfigurationActivity::class.java).setup()
        with(screen.get().binding) {
            // The FCM fields stay hidden until the push provider is fcm, and the HMS app id stays
            // hidden even then.
            assertEquals(View.GONE, fcmConfigurationFields.visibility)
            appId.value = "my-app"
            apiKey.value = "my-key"
            // The backend URL is set through the activity's demoBackendUrl, not through the
            // binding.
            screen.get().demoBackendUrl.value = "http://localhost:9000"
            environment.value = "production"
            region.value = "us"
            pushProvider.value = "fcm"
            assertEquals(View.VISIBLE, fcmConfigurationFields.visibility)
            assertEquals(View.GONE, hmsAppId.visibility)
            firebaseProjectId.value = "project"
            leakCanary.checked = true
            watermark.text = "Demo"
        }
        // Nothing is loaded until pause, stop and destroy have run, so the values must be saved by
        // the end of that sequence.
        screen.pause().stop().destroy()

        val expected = AppConfiguration(
            appId = "my-app", apiKey = "my-key", demoBackendUrl = "http://localhost:9000",
            environment = "production", region = "us", pushProvider = "fcm", firebaseProjectId = "project",
            leakCanary = true, watermarkText = "Demo",
        )
        assertEquals(expected, AppConfiguration.load(RuntimeEnvironment.getApplication()))
        val next = Robolectric.buildActivity(ConfigurationActivity::class.java).setup().get()
        assertEquals("my-key", next.binding.apiKey.value)
        assertEquals("production", next.binding.environment.value)
        assertEquals(View.VISIBLE, next.binding.fcmConfigurationFields.visibility)
        assertEquals(true, next.binding.leakCanary.checked)
    }

    @Test
    fun mockUserDetailsPickedOnTheirScreenShowOnTheConfiguration() {
        val configuration = Robolectric.buildActivity(ConfigurationActivity::class.java).setup()
        assertEquals("Custom user details", configuration.get().binding.mockUserDetails.summary.toString())
        configuration.get().binding.mockUserDetails.performClick()
        val next = shadowOf(configuration.get()).nextStartedActivity
        // Clicking the row starts MockUserDetailsSettingsActivity; the configuration screen is
        // then paused as leaving it would pause it.
        assertEquals(MockUserDetailsSettingsActivity::class.java.name, next.component!!.className)
        configuration.pause()

        // The details screen is built from the started intent, and the remote choice is saved as
        // soon as it is clicked.
        val details = Robolectric.buildActivity(MockUserDetailsSettingsActivity::class.java, next).setup().get()
        details.binding.radioButtonUserDetailsRemote.performClick()
        assertEquals(AppConfiguration.REMOTE, AppConfiguration.load(details).mockUserDetails)

        // Resuming refreshes the summary from the saved choice.
        configuration.resume()
        assertEquals("Remote user details", configuration.get().binding.mockUserDetails.summary.toString())
    }

    @Test
    fun insertManuallyOpensTheConfiguration() {
        val qr = Robolectric.buildActivity(QRConfigurationActivity::class.java).setup().get()
        qr.binding.insertManuallyButton.performClick()
        assertEquals(ConfigurationActivity::class.java.name, shadowOf(qr).nextStartedActivity.component!!.className)
        assertEquals(true, qr.isFinishing)
    }

    @Test
    fun aConfigurationQrCodeSavesItsValuesOverTheSavedOnesAndPlainTextIsIgnored() {
        val saved = AppConfiguration(appId = "old-app", apiKey = "old-key")
        saved.save(RuntimeEnvironment.getApplication())
        val qr = Robolectric.buildActivity(QRConfigurationActivity::class.java).setup().get()
        // Setting up the QR screen requests the camera permission and only that one.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(qr).lastRequestedPermission.requestedPermissions)

        // Text that is not a JSON object leaves the saved configuration unchanged and keeps the
        // screen open.
        qr.process(qrFrame("demo-app"))
        assertEquals(saved, AppConfiguration.load(qr))
        assertEquals(false, qr.isFinishing)

        // The JSON uses snake_case keys; only the keys it names replace saved values, apiKey keeps
        // its saved value, and the screen finishes.
        qr.process(qrFrame("""{"app_id": "demo-app", "demo_backend_url": "http://localhost:9000", "leak_canary": true}"""))
        assertEquals(saved.copy(appId = "demo-app", demoBackendUrl = "http://localhost:9000", leakCanary = true), AppConfiguration.load(qr))
        assertEquals(true, qr.isFinishing)
    }

    /** A camera preview frame (NV21, grey) showing a QR code of [text], drawn by ZXing's writer. */
    private fun qrFrame(text: String): Frame {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // The first 240 * 240 = 57600 bytes are the luma plane in row order, index i being column
        // i % 240 of row i / 240: 0 where the code is set, -1 elsewhere; the remaining 28800 bytes
        // are the chroma plane, all -128.
        val nv21 = ByteArray(240 * 240 * 3 / 2) { i -> if (i >= 240 * 240) -128 else if (code[i % 240, i / 240]) 0 else -1 }
        // The manager is set up with the format and size before getFrame wraps the array into a
        // frame.
        return ByteBufferFrameManager(1, null).apply { setUp(ImageFormat.NV21, Size(240, 240), Angles()) }.getFrame(nv21, 0)!!
    }
}

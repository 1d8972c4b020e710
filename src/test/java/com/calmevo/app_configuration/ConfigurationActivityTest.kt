package com.calmevo.app_configuration

import android.view.View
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
            assertEquals(View.GONE, fcmConfigurationFields.visibility)
            appId.value = "my-app"
            apiKey.value = "my-key"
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
        assertEquals(MockUserDetailsSettingsActivity::class.java.name, next.component!!.className)
        configuration.pause()

        val details = Robolectric.buildActivity(MockUserDetailsSettingsActivity::class.java, next).setup().get()
        details.binding.radioButtonUserDetailsRemote.performClick()
        assertEquals(AppConfiguration.REMOTE, AppConfiguration.load(details).mockUserDetails)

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
}

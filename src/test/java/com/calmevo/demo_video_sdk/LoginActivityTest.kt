package com.calmevo.demo_video_sdk

import android.view.View
import com.calmevo.demo_video_sdk.login.LoginActivity
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.HostAppInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun startShowsTheLoginFrameAndRegistersTheSdkContext() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.login_title), activity.frame.info.text.toString())
        assertEquals(View.VISIBLE, activity.login.noResults.visibility)
        assertEquals(View.GONE, activity.login.loading.visibility)
        assertEquals(activity.applicationContext, ContextRetainer.context)
        assertEquals("Host/com.calmevo.demo_video_sdk/0", HostAppInfo.toString())
    }
}

package com.calmevo.demo_video_sdk

import android.app.Application
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.HostAppInfo

/**
 * The demo app. It runs the SDK's initializers itself as well as through the manifest's
 * InitializationProvider, so that they also run on hosts that create no content providers
 * (and for each new application a test host makes in one process).
 */
class DemoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextRetainer().create(this)
        HostAppInfo().create(this)
    }
}

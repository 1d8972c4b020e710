package com.calmevo.demo_video_sdk

import android.app.Application
import androidx.startup.AppInitializer
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.HostAppInfo

/**
 * The demo app. It starts the SDK's initializers itself as well as through the manifest's
 * InitializationProvider, so that they run on hosts that create no content providers;
 * AppInitializer runs each one once.
 */
class DemoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppInitializer.getInstance(this).apply {
            initializeComponent(ContextRetainer::class.java)
            initializeComponent(HostAppInfo::class.java)
        }
    }
}

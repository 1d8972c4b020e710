package com.calmevo.demo_video_sdk

import android.app.Application
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.video.Collaboration
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.configuration.Environment
import com.calmevo.video.configuration.Region
import com.calmevo.video_sdk.CollaborationHost
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.HostAppInfo
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * The demo app. It runs the SDK's initializers itself as well as through the manifest's
 * InitializationProvider, so that they also run on hosts that create no content providers
 * (and for each new application a test host makes in one process).
 * It holds the app's one Collaboration, made from the saved configuration (see [collaboration]).
 */
class DemoApplication : Application(), CollaborationHost {

    /** What the collaboration was made from (app id, demo backend, environment, region), and the collaboration. */
    private var made: Pair<List<String>, Collaboration>? = null

    /**
     * Made from the saved configuration on first use, and made again (the former one disconnected)
     * once another app id, demo backend, environment or region is saved: the next login uses them.
     */
    override val collaboration: Collaboration
        @Synchronized get() {
            val c = AppConfiguration.load(this)
            val key = listOf(c.appId, c.demoBackendUrl, c.environment, c.region)
            made?.let { (madeFrom, collaboration) -> if (madeFrom == key) return collaboration else collaboration.disconnect(true) }
            return Collaboration.create(sdkConfiguration(c)).also { made = key to it }
        }

    override fun onCreate() {
        super.onCreate()
        ContextRetainer().create(this)
        HostAppInfo().create(this)
    }

    /**
     * The SDK's configuration: app id, environment and region as saved; its http stack sends every
     * SDK request to the configured demo backend's scheme, host and port.
     */
    private fun sdkConfiguration(c: AppConfiguration): Configuration {
        val backend = c.demoBackendUrl.toHttpUrl()
        val httpStack = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme(backend.scheme).host(backend.host).port(backend.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        val environment = when (c.environment) {
            "production" -> Environment.Production
            "sandbox" -> Environment.Sandbox
            else -> Environment.create(c.environment)
        }
        val region = when (c.region) {
            "europe" -> Region.Europe
            "us" -> Region.US
            "india" -> Region.India
            "middle_east" -> Region.MiddleEast
            else -> Region.create(c.region)
        }
        return Configuration(c.appId, environment, region, httpStack)
    }
}

package com.calmevo.video_sdk

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.Collaboration
import com.calmevo.video.State
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.configuration.Environment
import com.calmevo.video.configuration.Region
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf

/** SDK clients of the stand-in for the call screen tests. */
object StandInClients {

    /** A second client's configuration; the SDK's endpoint host is mapped onto the stand-in by the http stack. */
    fun configuration(server: StandInServer) = Configuration(
        appId = server.settings.appId,
        environment = Environment.Production,
        region = Region.Europe,
        httpStack = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(StandInServer.HOST).port(server.settings.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build(),
    )

    /**
     * Puts the app in the foreground, as its activities would on a device: Robolectric runs no
     * InitializationProvider, so the process lifecycle follows no activity, and in the background a
     * synchronized collaboration pauses.
     */
    fun foreground() {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Connects [collaboration] as [userId] with a token of the stand-in and waits until Connected. */
    fun connected(collaboration: Collaboration, server: StandInServer, userId: String): Collaboration {
        collaboration.connect(userId) { Result.success(server.directory.issueToken(userId).value) }
        await { collaboration.state.value == State.Connected }
        return collaboration
    }

    /** Runs the main looper until [value] gives something other than null or false, for at most 20 s. */
    fun <T> await(value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}

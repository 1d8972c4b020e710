package com.calmevo.demo_video_sdk

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.demo_video_sdk.login.LoginActivity
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_sdk.StandInClients.await
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

/**
 * The demo app's start: Robolectric is the app's host here. This runner starts the stand-in
 * backend on a free port, saves the app's configuration pointing at it (as the configuration
 * screen does), does the host's part: creates the manifest's InitializationProvider, as Android
 * does at process start, and launches the launcher activity; it prints what its
 * screen shows once the users are loaded.
 * Run it with: mvn -q test -Dtest=DemoStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class DemoStart {
    @Test
    fun start() {
        val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }))
        server.start()
        AppConfiguration(appId = server.settings.appId, apiKey = server.settings.apiKey, demoBackendUrl = server.baseUrl)
            .save(RuntimeEnvironment.getApplication())
        // Android creates the manifest's content providers at process start; Robolectric does not.
        StandInClients.startProcess()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        await { activity.login.loading.visibility == View.GONE }
        server.stop()
        println("== ${activity.title}")
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val id = if (view.id != View.NO_ID) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}

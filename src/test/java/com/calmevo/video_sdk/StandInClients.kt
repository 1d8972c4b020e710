package com.calmevo.video_sdk

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.calmevo.demo_video_sdk.login.LoginActivity
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.Collaboration
import com.calmevo.video.State
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Conference
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.configuration.Environment
import com.calmevo.video.configuration.Region
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.synchronization.synchronizationState
import com.calmevo.video_networking.connector.Connector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** Clients of the stand-in server for the tests, and the wait on the main looper that they share. */
object StandInClients {

    /** An http stack that maps the SDK's endpoint host onto [server]. */
    fun httpStack(server: StandInServer): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(StandInServer.HOST).port(server.settings.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    /** An SDK configuration whose http stack reaches [server]. */
    fun configuration(server: StandInServer) = Configuration(
        appId = server.settings.appId,
        environment = Environment.Production,
        region = Region.Europe,
        httpStack = httpStack(server),
    )

    /**
     * Does the host's part at process start that Robolectric leaves out: creates the manifest's
     * InitializationProvider, whose initializers (the process lifecycle's among them) run as on a device,
     * so that the process lifecycle follows the app's activities. androidx.startup's initializer and the
     * process lifecycle are process-wide singletons that outlive a test's application in one JVM: they
     * are first set back as a new process has them.
     */
    fun startProcess() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val process = ProcessLifecycleOwner.get()
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(process, value)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calmevo.demo_video_sdk.androidx-startup")
    }

    /**
     * Starts the app as a device does, for tests whose SDK screens open over it: the process, then its
     * launcher activity (the login screen, for the configuration saved) in the foreground.
     */
    fun startApp() {
        startProcess()
        Robolectric.buildActivity(LoginActivity::class.java).setup()
    }

    /**
     * Does the host's part for the call screen's tones: Robolectric's MediaPlayer decodes nothing, so
     * each media source (the raw call tones) is given a length of one second.
     */
    fun callTones() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    /**
     * Puts the app in the foreground, for tests that show no activity: in the background a
     * synchronized collaboration pauses.
     */
    fun foreground() = moveProcessTo(Lifecycle.State.RESUMED)

    /** Moves the app's process lifecycle to [state], as its activities do. */
    fun moveProcessTo(state: Lifecycle.State) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = state
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Leaves the chat's process-wide state, its Room database and synchronization, as a fresh process has it. */
    fun freshChatState() {
        runBlocking(Dispatchers.IO) { ChatDatabase.getInstance().clearAllTables() }
        synchronizationState().value = Connector.Synchronization.NotActive
    }

    /** Connects [collaboration] as [userId] with a token of the stand-in and waits for its user and Connected. */
    fun connected(collaboration: Collaboration, server: StandInServer, userId: String): Collaboration {
        val user = collaboration.connect(userId) { Result.success(server.directory.issueToken(userId).value) }
        await { user.isCompleted }
        await { collaboration.state.value == State.Connected }
        return collaboration
    }

    /** [caller] calls [callee], connected as [calleeId], with [options], and the callee answers; both calls connected. */
    fun inACall(caller: Collaboration, callee: Collaboration, calleeId: String, options: Conference.CreationOptions.() -> Unit = {}): Pair<Call, Call> {
        val outgoing = caller.conference.create(listOf(calleeId), options).getOrThrow()
        outgoing.connect()
        val ringing = await { callee.conference.call.replayCache.lastOrNull()?.takeIf { it.state.value !is Call.State.Disconnected.Ended } }
        ringing.connect()
        await { outgoing.state.value == Call.State.Connected }
        await { ringing.state.value == Call.State.Connected }
        return outgoing to ringing
    }

    /**
     * Runs the main looper, its clock moved on by [step] each time, until [value] gives something
     * other than null or false, for at most 20 s.
     */
    fun <T> await(step: Duration = Duration.ZERO, value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}

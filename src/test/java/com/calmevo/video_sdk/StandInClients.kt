package com.calmevo.video_sdk

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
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
import org.robolectric.Shadows.shadowOf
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
     * Puts the app in the foreground, as its activities would on a device: Robolectric runs no
     * InitializationProvider, so the process lifecycle follows no activity, and in the background a
     * synchronized collaboration pauses.
     */
    fun foreground() {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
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

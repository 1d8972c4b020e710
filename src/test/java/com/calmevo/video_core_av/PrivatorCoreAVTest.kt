package com.calmevo.video_core_av

import com.calmevo.video_core_av.MediaStandIn.server
import com.calmevo.video_core_av.room.Room
import com.calmevo.video_core_av.utils.logging.ROOM
import com.calmevo.video_utils.logging.PriorityLogger
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** The core's logger and HTTP stack, set through its configuration, are the ones rooms use (J1). */
@RunWith(RobolectricTestRunner::class)
class PrivatorCoreAVTest {

    /**
     * The configuration outlives the test. Resetting the logger to null and the client to a plain
     * OkHttpClient keeps later tests from writing into this test's lists.
     */
    @After
    fun reset() {
        Room.destroyAll()
        PrivatorCoreAV {
            logger = null
            httpStack = OkHttpClient()
        }
    }

    @Test
    fun roomLogsToTheConfiguredLoggerAndConnectsWithTheConfiguredHttpStack() {
        val messages = Collections.synchronizedList(mutableListOf<String>())
        val requests = Collections.synchronizedList(mutableListOf<String>())
        PrivatorCoreAV {
            logger = object : PriorityLogger() {
                override val target = ROOM
                override fun verbose(tag: String, message: String) = Unit
                override fun debug(tag: String, message: String) = Unit
                override fun info(tag: String, message: String) { messages += message }
                override fun warn(tag: String, message: String) = Unit
                override fun error(tag: String, message: String) = Unit
            }
            // The interceptor records each request's encoded path and then passes the request on
            // unchanged.
            httpStack = OkHttpClient.Builder().addInterceptor { chain ->
                requests += chain.request().url.encodedPath
                chain.proceed(chain.request())
            }.build()
        }
        joined("configured")
        assertTrue(messages.toString(), messages.contains("requested to join room"))
        assertTrue(requests.toString(), requests.any { it.startsWith("/socket.io/") })
        assertTrue(server.rooms.rooms.containsKey("configured"))
    }
}

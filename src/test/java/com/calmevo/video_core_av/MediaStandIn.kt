package com.calmevo.video_core_av

import android.os.Looper
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video_core_av.capturer.capturer
import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.VideoFrame
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.publisher.PublisherObserver
import com.calmevo.video_core_av.publisher.PublisherState
import com.calmevo.video_core_av.room.Room
import com.calmevo.video_core_av.room.RoomObserver
import com.calmevo.video_core_av.room.RoomToken
import com.calmevo.video_core_av.room.RoomUser
import org.robolectric.Shadows.shadowOf
import okhttp3.OkHttpClient
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.nio.ByteBuffer

/** The stand-in server the core_av tests share: stopping one takes netty a few seconds. */
object MediaStandIn {
    val server by lazy { StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort })).also { it.start() } }
}

/** Callbacks recorded by name, with their arguments, from observers made by [observer]. */
class Events {
    private val recorded = mutableListOf<Pair<String, List<Any?>>>()

    inline fun <reified T> observer(): T = observer(T::class.java)

    fun <T> observer(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "equals" -> proxy === args?.get(0)
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "Events.${type.simpleName}"
            else -> null.also { synchronized(recorded) { recorded += method.name to (args?.toList() ?: emptyList()) } }
        }
    })

    /**
     * Waits for a callback [name] whose arguments [match], running the main looper meanwhile, and
     * takes it from the record; callbacks of other names stay for later waits.
     */
    fun await(name: String, match: (List<Any?>) -> Boolean = { true }): List<Any?> {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            synchronized(recorded) {
                recorded.firstOrNull { it.first == name && match(it.second) }?.let {
                    recorded.remove(it)
                    return it.second
                }
            }
            Thread.sleep(20)
        }
        throw AssertionError("no $name")
    }
}

/** Waits until [condition] holds, running the main looper meanwhile. */
fun eventually(what: String, condition: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("never $what")
}

/** A custom frame provider: the app pushes grey I420 frames of its own through the dispatcher. */
class PushedFrames(override var frameQuality: FrameQuality = FrameQuality(64, 48, 15)) : FrameProvider {
    var dispatcher: FrameDispatcher? = null

    override fun onInit(frameDispatcher: FrameDispatcher) {
        dispatcher = frameDispatcher
    }

    override fun captureFrame(listener: CaptureFrameListener) {
        dispatcher?.captureFrame(listener)
    }

    fun push() {
        val size = frameQuality.width * frameQuality.height * 3 / 2
        val bytes = ByteBuffer.allocateDirect(size).put(ByteArray(size) { 0x80.toByte() }).also { it.flip() }
        dispatcher!!.dispatch(VideoFrame.create(bytes, frameQuality.width, frameQuality.height, VideoFrame.Format.I420))
    }
}

/**
 * Rooms connect through the core's HTTP stack, which every CallClientInstance.create sets: a test
 * class that made a client leaves its stack (and its stand-in's address) behind, so room tests
 * start from a plain one.
 */
fun plainCoreHttpStack() {
    PrivatorCoreAV { httpStack = OkHttpClient() }
}

/** Joins the stand-in's room [roomId] with a token of its own and waits until it is entered. */
fun joined(roomId: String, p2p: Boolean = true): Pair<Room, Events> {
    val events = Events()
    val room = Room.get(RoomToken(MediaStandIn.server.rooms.issueToken(roomId, p2p))).addRoomObserver(events.observer<RoomObserver>())
    room.join()
    events.await("onRoomEnter")
    return room to events
}

/** Publishes a started capturer of pushed frames as alice and waits until it is published. */
fun publish(room: Room, configure: Publisher.() -> Unit = {}): Pair<Publisher, Events> {
    val frames = PushedFrames()
    val capturer = capturer {
        video = { frameProvider = frames }
        audio = default()
    }
    capturer.start()
    val events = Events()
    val publisher = room.create(RoomUser("alice")).setCapturer(capturer).addPublisherObserver(events.observer<PublisherObserver>())
    publisher.configure()
    room.publish(publisher)
    events.await("onLocalPublisherStateChanged") { it[1] == PublisherState.PUBLISHED }
    return publisher to events
}

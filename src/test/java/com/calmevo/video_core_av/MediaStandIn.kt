package com.calmevo.video_core_av

import android.os.Looper
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.VideoFrame
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import org.robolectric.Shadows.shadowOf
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

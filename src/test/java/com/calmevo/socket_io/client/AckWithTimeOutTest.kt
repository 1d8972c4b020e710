/*
 * Starts a Socket.IO server on a free localhost port before each test, with two events: "echo"
 * acknowledges at once with the text it was sent, and "slow" acknowledges only after its listener
 * has slept a second. A websocket client connects to it, and setup fails if the connection takes
 * over ten seconds. emit() sends {"text": "hello"} with an AckWithTimeOut subclass whose onSuccess
 * puts either the NoAck marker or the echoed text into a queue. The tests poll that queue to check
 * that exactly one result arrives: the answer when it comes in time, or one NoAck between the
 * timeout and the late answer, with the answer dropped.
 */
package com.calmevo.socket_io.client

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import io.socket.client.IO
import io.socket.client.Socket
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * Emits with an AckWithTimeOut, read as BaseSocketChannel.sendCustomEvent reads it, to a Socket.IO server
 * on localhost that answers one event at once and another too late.
 */
class AckWithTimeOutTest {
    private lateinit var server: SocketIOServer
    private lateinit var socket: Socket

    @Before
    fun start() {
        val port = ServerSocket(0).use { it.localPort }
        server = SocketIOServer(Configuration().apply { hostname = "127.0.0.1"; this.port = port })
        // The acknowledgement carries {"data": "hello"}, read back by emit() as the answer's data.
        server.addEventListener("echo", Map::class.java) { _, data, ack -> ack.sendAckData(mapOf("data" to data["text"])) }
        // netty-socketio acknowledges when the listener returns, so this answer comes after a second
        server.addEventListener("slow", Map::class.java) { _, _, _ -> Thread.sleep(1000) }
        server.start()
        val connected = CountDownLatch(1)
        socket = IO.socket("http://127.0.0.1:$port", IO.Options().apply { transports = arrayOf("websocket") })
        socket.on(Socket.EVENT_CONNECT) { connected.countDown() }
        socket.connect()
        assertTrue(connected.await(10, TimeUnit.SECONDS))
    }

    @After
    fun stop() {
        socket.disconnect()
        server.stop()
    }

    /** Emits [event] and collects what the acknowledgement gets, the NoAck marker or the answer's data. */
    private fun emit(event: String, timeout: Long): LinkedBlockingQueue<Any> {
        val results = LinkedBlockingQueue<Any>()
        socket.emit(event, JSONObject().put("text", "hello"), object : AckWithTimeOut(timeout) {
            override fun onSuccess(vararg args: Any?) {
                // A NoAck, when present, is the last argument; otherwise the last argument is the
                // server's JSON answer and its "data" string is kept.
                results.add(if (args.lastOrNull() is NoAck) args.last()!! else (args.last() as JSONObject).getString("data"))
            }
        })
        return results
    }

    @Test
    fun answerArrivesAndNoNoAckFollows() {
        val results = emit("echo", 500)
        assertEquals("hello", results.poll(5, TimeUnit.SECONDS))
        // Waiting 1.5 seconds, well past the 500 ms timeout, shows that no NoAck comes after an
        // answer already delivered.
        assertNull(results.poll(1500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun lateAnswerGivesOneNoAckAfterTheTimeoutAndIsDropped() {
        val start = System.nanoTime()
        val results = emit("slow", 300)
        assertTrue(results.poll(5, TimeUnit.SECONDS) is NoAck)
        // The elapsed time must be at least the 300 ms timeout and below the 1000 ms the server
        // sleeps, so the NoAck came from the timer and not from the answer.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) in 300..999)
        // The answer arriving after about a second is not passed on.
        assertNull(results.poll(1500, TimeUnit.MILLISECONDS))
    }
}

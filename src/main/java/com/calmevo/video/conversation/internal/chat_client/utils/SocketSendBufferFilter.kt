/*
 * Reads an emitter's private sendBuffer queue by reflection, drops two kinds of event packets and
 * writes the queue back. runCatching turns any reflection or cast failure into a failed Result.
 */
package com.calmevo.video.conversation.internal.chat_client.utils

import io.socket.emitter.Emitter
import io.socket.parser.Packet
import java.util.Queue
import kotlinx.serialization.json.Json
import org.json.JSONArray

val json: Json = Json {
    isLenient = true
    ignoreUnknownKeys = true
}

/**
 * Removes the pending typing and message packets from the emitter's send buffer.
 */
fun filterSendBuffer(emitter: Emitter) = kotlin.runCatching {
    var field = emitter::class.java.getDeclaredField("sendBuffer")
    field.isAccessible = true
    var sendBuffer = field.get(emitter) as Queue<Packet<Any>>

    field.set(emitter, sendBuffer.removePackets {
        val data = (it.data)

        // A packet matches only if its data is a JSONArray whose first element is the event name
        // as a String.
        if (data is JSONArray && data.get(0) as? String == "channel:user:is_typing")
            return@removePackets true

        false
    })

    sendBuffer = field.get(emitter) as Queue<Packet<Any>>

    field.set(emitter, sendBuffer.removePackets {
        val data = (it.data)

        if (data is JSONArray && data.get(0) as? String == "channel:message:add")
            return@removePackets true

        false
    })
}

fun Queue<Packet<Any>>.removePackets(predicate: (packet: Packet<*>) -> Boolean): Queue<Packet<Any>> {
    // Matches are collected before removal so the queue is not changed while filter iterates it.
    val toRemoved = this.filter(predicate)
    toRemoved.forEach(this::remove)
    return this
}

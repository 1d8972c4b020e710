// Stand-in communication server (not part of the SDK): the call whiteboard. It serves the
// whiteboard page the SDK's WebView opens (GET /{region}/mobile-whiteboard: a canvas whose script
// speaks the SDK's bridge: Privator.whiteboard(json) out; init, hideWBTools, forwardUploadUrl,
// forwardSocketMessage in). On the call socket the drawing events go to the call's other
// participants as they came and are kept per call; `wb:get:cache` is answered to its sender with
// `wb:get:cache:done` {events: [{eventName, data}]}, the call's drawing so far.
package com.calmevo.stubs.server

import com.calmevo.stubs.server.HttpFront.Reply
import com.calmevo.stubs.server.HttpFront.Route
import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIONamespace
import java.util.concurrent.ConcurrentHashMap

class Whiteboards(private val calls: Calls) {

    /** Each call's drawing so far, by call alias. */
    private val drawings = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()

    val routes = listOf(Route("GET", Regex("/[^/]+/mobile-whiteboard")) { Reply(200, PAGE.toByteArray(), "text/html; charset=utf-8") })

    fun register(namespace: SocketIONamespace) {
        namespace.addEventListener("wb:get:cache", Any::class.java) { client, _, ack ->
            val drawing = drawingOf(client) ?: return@addEventListener
            client.sendEvent("wb:get:cache:done", mapOf("events" to synchronized(drawing) { drawing.toList() }))
            ack.ok()
        }
        RELAYED.forEach { event ->
            namespace.addEventListener(event, Any::class.java) { client, data, ack ->
                val drawing = drawingOf(client) ?: return@addEventListener
                synchronized(drawing) { drawing += mapOf("eventName" to event, "data" to data) }
                calls.rooms[client.get(Calls.ROOM)]!!.sockets.values.filter { it != client }.forEach { it.sendEvent(event, data) }
                ack.ok()
            }
        }
    }

    private fun drawingOf(client: SocketIOClient) =
        client.get<String>(Calls.ROOM)?.let { room -> drawings.computeIfAbsent(room) { mutableListOf() } }

    private fun AckRequest.ok() = sendAckData(mapOf("status" to 200, "data" to null, "error" to null))

    companion object {
        /** The page's events that go to the others. */
        val RELAYED = listOf(
            "wb:path", "wb:path:remove", "wb:layer:add", "wb:layer:edit", "wb:raster", "wb:undo", "wb:redo", "wb:elements:remove",
            "wb:select:drag", "wb:select:down", "wb:select:up", "wb:select:scale", "wb:select:rotate", "wb:video",
            "wb:text", "wb:text:down", "wb:text:edit", "wb:text:width", "wb:text:drag", "wb:text:scale",
        )

        /** Draws paths and pictures; a stroke on the canvas is a `wb:path` of its points, an uploaded picture a `wb:layer:add`. */
        val PAGE = """
            <!DOCTYPE html>
            <html><head><meta name="viewport" content="width=device-width"></head>
            <body style="margin:0"><canvas id="board" width="1000" height="1000"></canvas>
            <script>
            var board = document.getElementById('board'), pen = board.getContext('2d'), alias = null, viewOnly = false, points = null;
            function send(eventName, data) { Privator.whiteboard(JSON.stringify({eventName: eventName, data: data})); }
            function draw(event) {
              if (event.eventName == 'wb:path') { pen.beginPath(); event.data.points.forEach(function (p, i) { i ? pen.lineTo(p[0], p[1]) : pen.moveTo(p[0], p[1]); }); pen.stroke(); }
              if (event.eventName == 'wb:layer:add') { var image = new Image(); image.onload = function () { pen.drawImage(image, 0, 0); }; image.src = event.data.url; }
            }
            function share(event) { draw(event); send(event.eventName, event.data); }
            function init(session, user) { alias = user.alias; }
            function hideWBTools() { viewOnly = true; }
            function forwardUploadUrl(url, force) { share({eventName: 'wb:layer:add', data: {url: url, userAlias: alias}}); }
            function forwardSocketMessage(name, data) {
              if (name == 'wb:get:cache:done') { data.events.forEach(draw); send('wb:get:cache:done'); } else draw({eventName: name, data: data});
            }
            board.onpointerdown = function (e) { if (!viewOnly) points = [[e.offsetX, e.offsetY]]; };
            board.onpointermove = function (e) { if (points) points.push([e.offsetX, e.offsetY]); };
            board.onpointerup = function () { if (points) share({eventName: 'wb:path', data: {points: points}}); points = null; };
            window.onload = function () { send('wb:app:ready'); };
            </script></body></html>
        """.trimIndent()
    }
}

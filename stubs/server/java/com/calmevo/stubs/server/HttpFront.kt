// Stand-in server (not part of the SDK): the first handler of every connection on the stand-in's
// port. It answers the plain HTTP endpoints from its routes, and hands Socket.IO requests on to
// netty-socketio, moving the SDK's fixed engine.io paths onto netty-socketio's single one.
package com.calmevo.stubs.server

import com.fasterxml.jackson.databind.ObjectMapper
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder

@ChannelHandler.Sharable
class HttpFront(private val routes: List<Route>) : ChannelInboundHandlerAdapter() {

    class Request(val request: FullHttpRequest, val path: MatchResult) {
        fun header(name: String): String? = request.headers().get(name)
    }

    class Reply(val status: Int, val body: Any?, val contentType: String? = null)

    class Route(val method: String, val path: Regex, val handle: (Request) -> Reply)

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (msg !is FullHttpRequest) return pass(ctx, msg)
        val uri = QueryStringDecoder(msg.uri())
        SOCKET_PATHS.entries.firstOrNull { uri.path().startsWith(it.key) }?.let { (path, service) ->
            val query = uri.rawQuery().let { if (it.isEmpty()) "" else "$it&" } + "$SERVICE=$service"
            msg.setUri(SOCKET_IO_PATH + uri.path().removePrefix(path) + "?" + query)
            return pass(ctx, msg)
        }
        val match = routes.firstNotNullOfOrNull { route ->
            route.path.matchEntire(uri.path())?.takeIf { route.method == msg.method().name() }?.let { route to it }
        } ?: return pass(ctx, msg)
        val reply = match.first.handle(Request(msg, match.second))
        msg.release()
        val body = reply.body as? ByteArray ?: JSON.writeValueAsBytes(reply.body)
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(body))
        response.headers()
            .set(HttpHeaderNames.CONTENT_TYPE, reply.contentType ?: if (reply.body is ByteArray) HttpHeaderValues.APPLICATION_OCTET_STREAM else HttpHeaderValues.APPLICATION_JSON)
            .set(HttpHeaderNames.CONTENT_LENGTH, body.size)
            .set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE)
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
    }

    private fun pass(ctx: ChannelHandlerContext, msg: Any) {
        ctx.fireChannelRead(msg)
    }

    companion object {
        val JSON = ObjectMapper()

        /** netty-socketio's engine.io path; the media-room token points here directly. */
        const val SOCKET_IO_PATH = "/socket.io/"

        /** Query parameter that tells the Socket.IO services on the main namespace apart. */
        const val SERVICE = "stand-in-service"

        /** The engine.io paths the SDK fixes itself, and the service each belongs to. */
        val SOCKET_PATHS = mapOf("/sdk/socket/" to "dial", "${Calls.CALL_PATH}/" to "call", "/chat/" to "chat")
    }
}

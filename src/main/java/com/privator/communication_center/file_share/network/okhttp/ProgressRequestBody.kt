package com.privator.communication_center.file_share.network.okhttp

import okio.BufferedSink
import okio.buffer
import okio.sink
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * RequestBody that passes length and type through from the delegate and reports upload progress
 * while writing. The delegate writes into an okio buffer over a ProgressOutputStream, so progress
 * comes in buffered chunks.
 */
class ProgressRequestBody(private val delegate: RequestBody, private val progressCallback: OkHttpInterceptor?) : RequestBody() {

    override fun contentLength(): Long = delegate.contentLength()

    override fun contentType(): MediaType = delegate.contentType()!!

    override fun writeTo(sink: BufferedSink) {

        val stream = ProgressOutputStream(sink.outputStream(), progressCallback, delegate.contentLength()).sink().buffer()

        delegate.writeTo(stream)

        // Moves bytes still held in the buffer down through the progress stream into the sink;
        // without it the tail of the body would not be sent or counted.
        stream.flush()
    }
}

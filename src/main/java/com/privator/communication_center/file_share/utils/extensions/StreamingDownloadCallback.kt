/*
 * Streams an OkHttp response body into a given OutputStream and resumes a suspended coroutine with
 * the number of bytes written, or with an IOException. Each chunk is flushed to the output and
 * reported to the optional listener as bytes so far and content length. onResponse closes the
 * output stream after handling the response, whether or not the transfer succeeded.
 */
package com.privator.communication_center.file_share.utils.extensions

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okio.buffer
import okio.sink
import java.io.IOException
import java.io.OutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class StreamingDownloadCallback(
    private val continuation: CancellableContinuation<Long>,
    private val output: OutputStream,
    private val byteCount: Long,
    private val progressListener: ((Long, Long) -> Unit)?
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isCancelled) return else continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            try {
                try {
                    if (!response.isSuccessful) throw IOException("Http request not successful")
                    val body = response.body!!
                    // contentLength is -1 when the length is unknown, so the listener may receive
                    // -1 as its total.
                    val contentLength = body.contentLength()
                    val source = body.source()
                    val written = source.use {
                        output.sink().buffer().use { sink ->
                            var totalRead = 0L
                            while (true) {
                                // Reads at most byteCount bytes straight into the sink's buffer,
                                // and -1 marks the end. For example, with byteCount 8192 a
                                // 20000-byte body might arrive as 8192, 8192, 3616, then -1.
                                val readCount = source.read(sink.buffer, byteCount)
                                if (readCount < 0) {
                                    break
                                }
                                sink.emit()
                                totalRead += readCount

                                progressListener?.invoke(totalRead, contentLength)
                            }
                            totalRead
                        }
                    }
                    continuation.resume(written)
                } catch (e: IOException) {
                    if (!continuation.isCancelled) continuation.resumeWithException(e)
                }
            } finally {
                // The output is closed on success too, so the caller cannot write to it
                // afterwards.
                output.close()
            }
        }
    }
}

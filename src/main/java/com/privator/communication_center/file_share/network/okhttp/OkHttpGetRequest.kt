/*
 * Sends a GET built from the shared request builder plus a URL builder that gathers query
 * parameters. Both builders are read only when getFile or getResponse runs, so every setter must
 * be called first. Each call enqueues an OkHttp call and suspends until a callback resumes the
 * coroutine. Cancelling the coroutine hands the call to a cancellation handler. getFile streams
 * into the caller's stream with throttled progress; getResponse decodes JSON text through a shared
 * Json instance.
 */
package com.privator.communication_center.file_share.network.okhttp

import com.privator.communication_center.file_share.network.HttpGetRequest
import com.privator.communication_center.file_share.network.Result
import com.privator.communication_center.file_share.utils.extensions.CancelCallAction
import com.privator.communication_center.file_share.utils.extensions.CancelCallHandler
import com.privator.communication_center.file_share.utils.extensions.ResumingCallback
import com.privator.communication_center.file_share.utils.extensions.StreamingDownloadCallback
import kotlin.reflect.KType
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.io.OutputStream
import java.util.Date
import kotlinx.coroutines.suspendCancellableCoroutine

internal class OkHttpGetRequest(httpClient : OkHttpClient, serverUrl: String) : OkHttpRequest(httpClient, serverUrl), HttpGetRequest {
    
    companion object {
        /**
         * One Json instance shared by all GET requests, created on first decode.
         */
        private val json by lazy(JsonProvider)
    }

    private var progressCallback: ((Long, Long) -> Unit)? = null
    /**
     * toHttpUrl throws IllegalArgumentException for a malformed URL, so construction fails early;
     * existing query parameters in serverUrl are kept and added ones follow.
     */
    private val urlBuilder : HttpUrl.Builder = serverUrl.toHttpUrl().newBuilder()

    override fun addQueryParameter(name: String, value: String): HttpGetRequest {
        // adds the query parameter to the url
        urlBuilder.addQueryParameter(name, value)
        return this
    }

    override fun onProgress(callback: (Long, Long) -> Unit): HttpGetRequest {
        progressCallback = callback
        return this
    }

    override fun setBearerAuth(token: String): HttpGetRequest {
        // The cast holds because the base method returns this.
        return super.setBearerAuth(token) as HttpGetRequest
    }

    override fun addHeader(name: String, value: String): HttpGetRequest {
        return super.addHeader(name, value) as HttpGetRequest
    }

    override suspend fun getFile(outputStream: OutputStream): Result<Boolean> {
        val start = Date().time

        var lastReportTime = start

        val call = client.newCall(requestBuilder
                .url(urlBuilder.build())
                .build())

        // Reports at most once per 500 ms, counted from start. For example, chunks arriving at
        // 200, 600, 900 and 1200 ms report at 600 and 1200 only, since 900 is just 300 ms after
        // the last report.
        val throttledProgressCallback = { read: Long, total: Long ->
            val now = Date().time
            if (now - lastReportTime > 500) {
                progressCallback?.invoke(read, total)
                lastReportTime = now
            }
            Unit
        }

        // Suspends until the download callback resumes with the total size; if it resumes with an
        // exception, the lines below are not reached.
        val size = suspendCancellableCoroutine<Long> {
            call.enqueue(StreamingDownloadCallback(it, outputStream, DEFAULT_BUFFER_SIZE.toLong(), throttledProgressCallback))
            it.invokeOnCancellation(CancelCallAction(call))
        }

        // The throttle can swallow the last chunk, so completion is always reported once as size
        // out of size.
        progressCallback?.invoke(size, size)
        return Result(start, true)
    }

    override suspend fun <T> getResponse(type: KType): Result<T> {
        val start = Date().time
        val call = client.newCall(requestBuilder
                .url(urlBuilder.build())
                .build())

        // The body arrives as one String, which is then decoded.
        val response = suspendCancellableCoroutine<String> {
            call.enqueue(ResumingCallback(it))
            it.invokeOnCancellation(CancelCallHandler(call))
        }

        // serializer(type) finds the serializer at runtime from the KType and returns it untyped,
        // hence the unchecked cast. A body that does not match the type makes decodeFromString
        // throw.
        @Suppress("UNCHECKED_CAST")
        val decoded: T = json.decodeFromString(serializer(type), response) as T
        return Result(start, decoded)
    }
}

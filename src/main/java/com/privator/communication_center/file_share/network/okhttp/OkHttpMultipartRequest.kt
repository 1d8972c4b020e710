/*
 * Uploads one file as a multipart form POST. Data parts pile up in a body builder, and getResponse
 * adds the fixed fields and the file part. The progress listener rides on the request as a tag
 * keyed by OkHttpInterceptor, and ProgressInterceptor reads it to wrap the body. After a normal
 * resume the file is deleted unless keepFileOnSuccess is set.
 */
package com.privator.communication_center.file_share.network.okhttp

import com.privator.communication_center.file_share.network.HttpMultipartRequest
import com.privator.communication_center.file_share.network.Result
import com.privator.communication_center.file_share.utils.extensions.CancelCallHandler
import com.privator.communication_center.file_share.utils.extensions.ResumingCallback
import com.privator.communication_center.file_share.utils.extensions.getMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.Date
import kotlinx.coroutines.suspendCancellableCoroutine

internal class OkHttpMultipartRequest(httpClient : OkHttpClient, serverUrl: String, override val file: File, override val keepFileOnSuccess: Boolean) : OkHttpRequest(httpClient, serverUrl), HttpMultipartRequest {

    private var progressCallback: OkHttpInterceptor? = null

    /**
     * Never reset, so each getResponse call appends the fixed fields and the file part again to
     * the same builder.
     */
    private val bodyBuilder = MultipartBody.Builder()

    override fun addDataPart(name: String, value: String): HttpMultipartRequest {
        bodyBuilder.addFormDataPart(name, value)
        return this
    }

    override fun onProgress(callback: OkHttpInterceptor): HttpMultipartRequest {
        progressCallback = callback
        return this
    }

    override fun setBearerAuth(token: String): HttpMultipartRequest {
        return super.setBearerAuth(token) as HttpMultipartRequest
    }

    override fun addHeader(name: String, value: String): HttpMultipartRequest {
        return super.addHeader(name, value) as HttpMultipartRequest
    }

    /**
     * "Cache-Control" and "Content-Type" are added as form fields in the body, not as HTTP
     * headers. The file part takes its name and media type from the file itself.
     */
    override suspend fun getResponse() : Result<String> {
        val start = Date().time
        // multipart media type of the body
        val body = bodyBuilder
                .setType(MultipartBody.FORM)
                .addFormDataPart("Cache-Control", "max-age=86400")
                .addFormDataPart("Content-Type", "multipart/form-data")
                .addFormDataPart("file", file.name, file.asRequestBody(file.getMediaType())).build()

        // attaches the body and the progress callback as tag
        val request = requestBuilder
                .post(body)
                .tag(OkHttpInterceptor::class.java, progressCallback)
                .build()

        // The tag is null when onProgress was never called, and then ProgressInterceptor passes
        // the request on unchanged.
        val call = client.newCall(request)
        val response =  suspendCancellableCoroutine<String> {
            call.enqueue(ResumingCallback(it))
            it.invokeOnCancellation(CancelCallHandler(call))
        }

        // Reached only when the suspension resumes normally, so on a failed or cancelled upload
        // the file stays in place.
        if (!keepFileOnSuccess && file.exists()) file.delete()
        return Result(start, response)
    }
}

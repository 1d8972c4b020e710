/*
 * Bridges an asynchronous OkHttp call to a suspended coroutine. It resumes the coroutine with the
 * response body as text, or with an IOException on transport failure, a non-2xx status or a body
 * read error.
 */
package com.privator.communication_center.file_share.utils.extensions

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ResumingCallback(
    private val continuation: CancellableContinuation<String>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if(continuation.isCancelled) return else continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response whichever branch runs, including after the body is read.
        response.use {
            if (!it.isSuccessful) continuation.resumeWithException(IOException("Http request not successful"))
            else try { continuation.resume(it.body!!.string()) } catch (e: IOException) { continuation.resumeWithException(e) }
        }
    }
}

/*
 * Interface for a multipart POST that uploads one file along with extra form fields. Headers,
 * fields and a progress listener are set by chaining, then getResponse sends it and returns the
 * server's reply as text. keepFileOnSuccess tells an implementation whether it may delete the file
 * after a successful upload.
 */
package com.privator.communication_center.file_share.network

import com.privator.communication_center.file_share.network.okhttp.OkHttpInterceptor
import java.io.File
import java.io.IOException

interface HttpMultipartRequest : HttpRequest {
    val keepFileOnSuccess: Boolean
    val file: File
    fun addDataPart(name: String, value: String): HttpMultipartRequest
    fun onProgress(callback: OkHttpInterceptor): HttpMultipartRequest
    override fun setBearerAuth(token: String): HttpMultipartRequest
    override fun addHeader(name: String, value: String): HttpMultipartRequest
    @Throws(IOException::class)
    suspend fun getResponse(): Result<String>
}

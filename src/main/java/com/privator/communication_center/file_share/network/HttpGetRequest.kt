/*
 * Interface for a GET request that is configured by chained setters, each returning the same
 * request. It then either streams the body into an OutputStream with getFile or decodes it into
 * the given type with getResponse.
 */
package com.privator.communication_center.file_share.network

import kotlin.reflect.KType
import java.io.OutputStream

interface HttpGetRequest : HttpRequest {

    fun addQueryParameter(name: String, value: String): HttpGetRequest
    fun onProgress(callback: (Long, Long) -> Unit): HttpGetRequest
    override fun setBearerAuth(token: String): HttpGetRequest
    override fun addHeader(name: String, value: String): HttpGetRequest
    suspend fun getFile(outputStream: OutputStream): Result<Boolean>
    suspend fun <T> getResponse(type: KType): Result<T>
}

/*
 * Holds the OkHttp client and one Request.Builder that all header setters write into, for
 * subclasses to finish and send.
 */
package com.privator.communication_center.file_share.network.okhttp

import com.privator.communication_center.file_share.network.HttpRequest
import okhttp3.OkHttpClient
import okhttp3.Request

abstract class OkHttpRequest(val client: OkHttpClient, override val serverUrl: String) : HttpRequest {

    // builder targeting the server url
    protected val requestBuilder: Request.Builder = Request.Builder().url(serverUrl)

    init {
        // A blank or malformed URL makes construction throw IllegalArgumentException, either from
        // this check or from url() above.
        require(serverUrl.isNotBlank()) { "Server URL cannot be empty" }
    }

    /**
     * header() replaces any earlier value with the same name, so the last call for a name wins.
     */
    override fun addHeader(name: String, value: String): HttpRequest {
        // sets the header on the request
        requestBuilder.header(name, value)
        return this
    }

    override fun setBearerAuth(token: String): HttpRequest {
        // For example, the token abc gives "Authorization: Bearer abc", which replaces any
        // Authorization set earlier through addHeader.
        requestBuilder.header("Authorization", "Bearer $token")
        return this
    }
}

/*
 * Creates the OkHttp request types, all sharing one client. The default client is built with no
 * interceptors, so upload progress needs a client that has ProgressInterceptor added.
 */
package com.privator.communication_center.file_share.network.okhttp

import com.privator.communication_center.file_share.network.HttpGetRequest
import com.privator.communication_center.file_share.network.HttpMultipartRequest
import com.privator.communication_center.file_share.network.HttpStack
import okhttp3.OkHttpClient
import java.io.File

class OkHttpStack(private val client: OkHttpClient = OkHttpClient.Builder().build()) : HttpStack {

    override fun newGetRequest(url: String): HttpGetRequest = OkHttpGetRequest(client, url)

    override fun newPostMultipartRequest(url: String, file: File, keepFileOnSuccess: Boolean): HttpMultipartRequest = OkHttpMultipartRequest(client, url, file, keepFileOnSuccess)
}

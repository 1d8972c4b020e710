/*
 * OkHttp interceptor that, for a request tagged with an OkHttpInterceptor and carrying a body,
 * swaps the body for a ProgressRequestBody. Every other request goes through unchanged.
 */
package com.privator.communication_center.file_share.network.okhttp

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ProgressInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        originalRequest.tag(OkHttpInterceptor::class.java)?.let { progressCallback ->
            originalRequest.body?.let {
                // the original body is wrapped so that its upload reports progress
                val progressRequest: Request = originalRequest.newBuilder()
                    .post(ProgressRequestBody(originalRequest.body!!, progressCallback))
                    .build()
                // The rebuilt request is sent as a POST; only its body changes.
                return chain.proceed(progressRequest)
            }
        }
        return chain.proceed(originalRequest)
    }
}

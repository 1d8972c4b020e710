package com.privator.communication_center.file_share.network.okhttp

import ph.Interceptor
import com.privator.communication_center.file_share.network.Request
import ph.Response

/**
 * Wraps the body in ProgressRequestBody only when the request carries an OkHttpInterceptor tag.
 */
class ProgressInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        originalRequest.tag(OkHttpInterceptor::class.java)?.let { progressCallback ->
            originalRequest.body?.let {
                // the original body is wrapped so that its upload reports progress
                val progressRequest: Request = originalRequest.newBuilder()
                    .i(ProgressRequestBody(originalRequest.body!!, progressCallback))
                    .build()
                return chain.proceed(progressRequest)
            }
        }
        // Requests without the tag or without a body pass through unchanged.
        return chain.proceed(originalRequest)
    }
}

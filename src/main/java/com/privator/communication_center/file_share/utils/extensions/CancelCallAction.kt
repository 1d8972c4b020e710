/*
 * Wraps an OkHttp call as a handler that cancels it and swallows anything cancel throws.
 */
package com.privator.communication_center.file_share.utils.extensions

import okhttp3.Call

internal class CancelCallAction(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        runCatching { call.cancel() }
    }
}
